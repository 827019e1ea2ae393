/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

import java.util.List;

/**
 * What an operation on several attachments gave: one result per attachment that succeeded.
 */
public class AttachmentsBulkOperationResult<T> {

	private final List<T> results;

	public AttachmentsBulkOperationResult(List<T> results) {
		this.results = results;
	}

	public List<T> getResults() {
		return results;
	}
}
