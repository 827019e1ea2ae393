/*
 * Admin page that shows event queue statistics from the IssueEventListener and lets the worker
 * thread limit be changed. maximumPoolSize is bound from the request, and doMaxThreads passes it
 * to the listener before redirecting back to this page.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.listener.EventQueueStats;
import com.evbeno.jira.plugin.emailissue.listener.IssueEventListener;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

public class EventQueue extends TabSupport {

	private final IssueEventListener issueEventListener;
	/**
	 * An int, so it is 0 when the request does not carry the parameter, and that value is passed
	 * on unchanged.
	 */
	private int maximumPoolSize;

	public EventQueue(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, ConfigurationManager configurationManager, IssueEventListener issueEventListener) {
		super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.issueEventListener = issueEventListener;
    }

	public String getContentPage() {
		return "/templates/emailissue/operation/config/eventQueue.vm";
	}

	@Override
	public String getActiveTabClass(String tabName) {
		return "eventQueueTab".equals(tabName) ? "active-tab" : "";
	}

	
	public String doMaxThreads() {
		issueEventListener.setMaxWorkerThread(maximumPoolSize);
		return getRedirect("/secure/admin/jeti/eventQueue.jspa");
	}
	
	public EventQueueStats getEventQueueStats(){
		// Fetched from the listener each time the view asks, not cached here.
		return issueEventListener.getEventQueueStats();
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void setMaximumPoolSize(int maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
	}
}
