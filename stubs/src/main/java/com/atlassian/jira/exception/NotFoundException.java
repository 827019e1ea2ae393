/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.exception;

/**
 * Checked: the thing asked for does not exist.
 */
public class NotFoundException extends Exception {

	public NotFoundException(String message) {
		super(message);
	}
}
