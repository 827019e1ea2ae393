/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

import java.util.Collection;

/**
 * Issue events dispatched together.
 */
public interface IssueEventBundle {

	/** The events, in their order (read by the host when it dispatches the bundle). */
	Collection<JiraIssueEvent> getEvents();
}
