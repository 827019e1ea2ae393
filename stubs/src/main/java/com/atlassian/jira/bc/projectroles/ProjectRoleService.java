/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.bc.projectroles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;

public interface ProjectRoleService {

	/** Adds the actors (user keys, for the user actor type) to the role in the project; refusals go to the errors. */
	void addActorsToProjectRole(Collection<String> actors, ProjectRole projectRole, Project project, String actorType,
			ErrorCollection errorCollection);
}
