/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.util;

public interface IssueUpdater {

	/** Stores the update (with change items generated when asked) and fires its event. */
	void doUpdate(IssueUpdateBean issueUpdateBean, boolean generateChangeItems);
}
