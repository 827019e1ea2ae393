/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface ProjectRoleManager {

	Collection<ProjectRole> getProjectRoles();

	/** The roles the user holds in the project. */
	Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project);

	/** The role with this id, or null. */
	ProjectRole getProjectRole(Long id);

	/** The role with this name, or null. */
	ProjectRole getProjectRole(String name);

	ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project);

	boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project);
}
