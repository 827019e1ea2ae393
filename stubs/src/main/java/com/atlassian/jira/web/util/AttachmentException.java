/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.util;

/**
 * An attachment could not be created.
 */
public class AttachmentException extends Exception {
	private static final long serialVersionUID = 1L;

	public AttachmentException(String message) {
		super(message);
	}

	public AttachmentException(String message, Throwable cause) {
		super(message, cause);
	}
}
