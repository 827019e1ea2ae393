/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * The host's configured services.
 */
public interface ServiceManager {
	/** The services the user may manage (none for a null user). */
	Collection<JiraServiceContainer> getServicesManageableBy(ApplicationUser user);
}
