/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;

import java.io.File;

/**
 * What a message handler may change in the host while handling a message; in a dry run
 * ({@link #isRealRun()} false) nothing is stored.
 */
public interface MessageHandlerContext {
	ApplicationUser createUser(String username, String password, String email, String fullname, Integer userEventType)
			throws PermissionException, CreateException;

	Comment createComment(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);

	Issue createIssue(ApplicationUser reporter, Issue issue) throws CreateException;

	ChangeItemBean createAttachment(File file, String filename, String contentType, ApplicationUser author, Issue issue)
			throws AttachmentException;

	boolean isRealRun();

	MessageHandlerExecutionMonitor getMonitor();
}
