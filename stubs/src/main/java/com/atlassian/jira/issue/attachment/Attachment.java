/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;

/**
 * A file attached to an issue.
 */
public interface Attachment {

	Long getId();

	String getFilename();

	String getMimetype();

	Timestamp getCreated();

	ApplicationUser getAuthorObject();

	Boolean isThumbnailable();

	Issue getIssueObject();
}
