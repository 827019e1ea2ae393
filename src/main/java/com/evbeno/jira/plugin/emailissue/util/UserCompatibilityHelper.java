/*
 * Converts between the Crowd User type and JIRA's ApplicationUser, accepting either one and
 * returning null for null or for any other object.
 */
package com.evbeno.jira.plugin.emailissue.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;

public class UserCompatibilityHelper {

	public static String getKeyForUser(User user) {
	    ApplicationUser au = user == null ? null : ApplicationUsers.from(user);
	    return au == null ? null : au.getKey();
	}

	public static boolean isUserObject(Object object) {
	    return object instanceof User || object instanceof ApplicationUser;
	}

	/**
	 * ApplicationUser instances are returned unchanged; User instances are wrapped by
	 * ApplicationUsers.from.
	 */
	public static ApplicationUser toApplicationUser(Object userObject) {
	    if (userObject == null) return null;
	    if (userObject instanceof User) {
	        User user = (User) userObject;
	        return ApplicationUsers.from(user);
	    }
	    if (userObject instanceof ApplicationUser) {
	        return (ApplicationUser) userObject;
	    }
	    return null;
	}
}
