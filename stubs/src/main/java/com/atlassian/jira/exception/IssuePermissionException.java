/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.exception;

/**
 * Unchecked: the acting user may not see or change the issue.
 */
public class IssuePermissionException extends RuntimeException {

	public IssuePermissionException(String message) {
		super(message);
	}
}
