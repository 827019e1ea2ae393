/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailThreader;

/**
 * One e-mail waiting in the queue, with the threader that threads it when sent.
 */
public class SingleMailQueueItem {
	private final Email email;
	private MailThreader mailThreader;

	public SingleMailQueueItem(Email email) {
		this.email = email;
	}

	public Email getEmail() {
		return email;
	}

	public MailThreader getMailThreader() {
		return mailThreader;
	}

	public void setMailThreader(MailThreader mailThreader) {
		this.mailThreader = mailThreader;
	}
}
