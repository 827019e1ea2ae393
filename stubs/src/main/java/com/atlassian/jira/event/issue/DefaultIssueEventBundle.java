/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A bundle holding the events it was made with.
 */
public final class DefaultIssueEventBundle implements IssueEventBundle {

	private final Collection<JiraIssueEvent> events;

	private DefaultIssueEventBundle(Collection<? extends JiraIssueEvent> events) {
		this.events = Collections.unmodifiableList(new ArrayList<JiraIssueEvent>(events));
	}

	public static DefaultIssueEventBundle create(Collection<? extends JiraIssueEvent> events) {
		return new DefaultIssueEventBundle(events);
	}

	@Override
	public Collection<JiraIssueEvent> getEvents() {
		return events;
	}
}
