/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;

/**
 * Asks a tab panel for its entries about an issue.
 */
public class GetActionsRequest {
	private final Issue issue;

	public GetActionsRequest(Issue issue) {
		this.issue = issue;
	}

	public Issue issue() {
		return issue;
	}
}
