/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;

/**
 * Static helpers over users; they look users up in the registered {@link UserManager}.
 */
public final class ApplicationUsers {

	private ApplicationUsers() {
	}

	/**
	 * The user with this key; null for a null key, or when no user (or no user manager) answers.
	 */
	public static ApplicationUser byKey(String key) {
		UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
		return key == null || userManager == null ? null : userManager.getUserByKey(key);
	}

	/**
	 * The user behind a directory user, found by its name; null for null or when none is found.
	 */
	public static ApplicationUser from(User user) {
		if (user == null) {
			return null;
		}
		if (user instanceof ApplicationUser) {
			return (ApplicationUser) user;
		}
		UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
		return userManager == null ? null : userManager.getUserByName(user.getName());
	}
}
