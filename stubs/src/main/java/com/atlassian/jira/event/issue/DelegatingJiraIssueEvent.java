/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

/**
 * An issue event that stands for an {@link IssueEvent}.
 */
public interface DelegatingJiraIssueEvent extends JiraIssueEvent {

	IssueEvent asIssueEvent();
}
