/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;

/**
 * Static look-ups of users by name in the registered {@link UserManager}.
 */
public final class UserUtils {

	private UserUtils() {
	}

	/**
	 * The user with this user name; null for a null name, or when no user (or no user manager)
	 * answers.
	 */
	public static ApplicationUser getUser(String userName) {
		UserManager userManager = ComponentAccessor.getComponent(UserManager.class);
		return userName == null || userManager == null ? null : userManager.getUserByName(userName);
	}
}
