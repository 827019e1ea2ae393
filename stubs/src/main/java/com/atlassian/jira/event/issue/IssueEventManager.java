/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

public interface IssueEventManager {

	/** Hands the bundle's events to the host's listeners. */
	void dispatchEvent(IssueEventBundle bundle);
}
