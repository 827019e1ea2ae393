/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.exception;

/**
 * Checked: something (an issue, a user, a link) could not be created.
 */
public class CreateException extends Exception {

	public CreateException(String message) {
		super(message);
	}
}
