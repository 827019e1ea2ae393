package com.evbeno.jira.plugin.emailissue.operation;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Checks permission in conjunction with global JIRA permissions.
 */
public interface PermissionChecker {
	/**
	 * Whether the user may send the issue by email under the configured roles, groups and JQL
	 * filter.
	 */
	boolean isAllowedToSendIssueInEmail(ApplicationUser user, Issue issue);
	
	/**
	 * Checks permission for the user to view the issue.
	 */
	boolean isAllowedToViewIssue(ApplicationUser user, Issue issue);
}
