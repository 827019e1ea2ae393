/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Answers whether a user holds a project permission.
 */
public interface PermissionManager {

	boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user);

	boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user);

	/**
	 * @param issueCreation true when asked on behalf of an issue being created
	 */
	boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user, boolean issueCreation);
}
