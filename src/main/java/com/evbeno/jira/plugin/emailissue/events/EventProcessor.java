/*
 * Contract for handling a Jira IssueEvent, with a separate method named for synchronous
 * processing.
 */
package com.evbeno.jira.plugin.emailissue.events;

import com.atlassian.jira.event.issue.IssueEvent;

public interface EventProcessor {
    public void processIssueEvent(IssueEvent event);
    public void processIssueEventSynchronously(IssueEvent issueEvent);
}
