/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.mail.queue;

/**
 * The host's outgoing mail queue.
 */
public interface MailQueue {
	void addItem(SingleMailQueueItem item);
}
