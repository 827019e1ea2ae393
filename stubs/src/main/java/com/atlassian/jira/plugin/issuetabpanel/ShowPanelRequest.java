/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Asks whether a tab panel shows for an issue and a user (null user: anonymous).
 */
public class ShowPanelRequest {
	private final Issue issue;
	private final ApplicationUser remoteUser;

	public ShowPanelRequest(Issue issue, ApplicationUser remoteUser) {
		this.issue = issue;
		this.remoteUser = remoteUser;
	}

	public Issue issue() {
		return issue;
	}

	public ApplicationUser remoteUser() {
		return remoteUser;
	}

	public boolean isAnonymous() {
		return remoteUser == null;
	}
}
