/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.user.preferences;

/**
 * One user's preferences, by key.
 */
public interface ExtendedPreferences {

	String getString(String key);

	boolean getBoolean(String key);
}
