/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

public interface IssueEventBundleFactory {

	/** A bundle holding just this event. */
	IssueEventBundle wrapInBundle(IssueEvent event);
}
