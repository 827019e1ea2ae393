/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueManager {

	MutableIssue getIssueObject(Long id);

	MutableIssue getIssueObject(String key);

	MutableIssue getIssueByCurrentKey(String key);

	Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);

	boolean isEditable(Issue issue, ApplicationUser user);
}
