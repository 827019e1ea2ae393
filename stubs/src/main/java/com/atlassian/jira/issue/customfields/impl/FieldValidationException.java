/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

/**
 * A custom field value that cannot be read from what was given.
 */
public class FieldValidationException extends RuntimeException {

	public FieldValidationException(String message) {
		super(message);
	}
}
