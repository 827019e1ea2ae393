/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.security.roles;

/**
 * One holder of a project role; the plug-in names only the type of a user actor.
 */
public interface ProjectRoleActor {

	String USER_ROLE_ACTOR_TYPE = "user";
}
