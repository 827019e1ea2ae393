/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.exception;

/**
 * Checked: the acting user may not do this.
 */
public class PermissionException extends Exception {

	public PermissionException(String message) {
		super(message);
	}
}
