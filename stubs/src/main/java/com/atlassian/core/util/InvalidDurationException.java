/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.core.util;

/**
 * Checked: the text given to {@link DateUtils#getDuration(String)} is no duration.
 */
public class InvalidDurationException extends Exception {

	public InvalidDurationException(String message) {
		super(message);
	}
}
