/*
 * Runnable task that processes one issue event on a pool thread as the event's user, then records
 * its timing in the shared EventQueueStats. The enqueue time is captured when the task object is
 * built. Even when processing throws, run clears the logged-in user and reports to the stats.
 */
package com.evbeno.jira.plugin.emailissue.listener;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.events.EventProcessor;

import org.apache.log4j.Logger;

public class AsyncEventProcessor implements Runnable {
	private static Logger logger = Logger
            .getLogger(AsyncEventProcessor.class);
	private final EventProcessor eventProcessor;
	private final IssueEvent issueEvent;
	private final ApplicationUser user;
	private final JiraAuthenticationContext authenticationContext;
	/**
	 * Set at construction, which IssueEventListener does just before scheduling the task, so this
	 * marks the moment the task was enqueued.
	 */
	private final long timeEnqueued = System.currentTimeMillis();
	private final EventQueueStats eventQueueStats;
	
	public AsyncEventProcessor(EventProcessor eventProcessor, IssueEvent issueEvent, ApplicationUser user, JiraAuthenticationContext authenticationContext, EventQueueStats eventQueueStats) {
		this.eventProcessor = eventProcessor;
		this.issueEvent = issueEvent;
		this.user = user;
		this.authenticationContext = authenticationContext;
		this.eventQueueStats = eventQueueStats;
	}

	public void run() {
		try{
			authenticationContext.setLoggedInUser(user);
			// A null event skips processing but still clears the user and updates the stats in
			// finally.
			if(this.issueEvent!=null) {
				this.eventProcessor.processIssueEvent(issueEvent);
			}
		} catch(Exception e){
			logger.error(e.getMessage(), e);
		} finally {
			// Pool threads are reused, so the user must be cleared or the next task on this thread
			// would run as this user.
			authenticationContext.setLoggedInUser((ApplicationUser) null);
			eventQueueStats.update(this);
		}
	}

	public long getTimeEnqueued() {
		return timeEnqueued;
	}
	
}
