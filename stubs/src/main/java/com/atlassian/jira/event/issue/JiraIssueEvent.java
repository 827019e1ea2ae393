/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

/**
 * Something that happened to an issue, as carried in an {@link IssueEventBundle}.
 */
public interface JiraIssueEvent {
}
