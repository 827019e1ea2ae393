/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.user;

public interface UserKeyService {

	/** The user name of the user with this key, or null. */
	String getUsernameForKey(String key);
}
