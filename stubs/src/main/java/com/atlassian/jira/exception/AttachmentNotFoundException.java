/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.exception;

/**
 * Unchecked: no attachment has the id asked for.
 */
public class AttachmentNotFoundException extends RuntimeException {

	public AttachmentNotFoundException(String message) {
		super(message);
	}
}
