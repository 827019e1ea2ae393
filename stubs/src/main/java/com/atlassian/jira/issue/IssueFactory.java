/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

public interface IssueFactory {

	/** A new, not yet stored issue to fill in. */
	MutableIssue getIssue();
}
