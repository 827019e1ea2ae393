/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.permission;

/**
 * The global permissions the plug-in asks about.
 */
public enum GlobalPermissionKey {
	ADMINISTER,
	SYSTEM_ADMIN,
	USER_PICKER
}
