/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

/**
 * Who holds a role in one project.
 */
public interface ProjectRoleActors {

	Set<ApplicationUser> getUsers();
}
