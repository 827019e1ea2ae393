/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail;

import com.atlassian.jira.issue.Issue;
import com.atlassian.mail.Email;
import com.atlassian.mail.MailThreader;

import java.util.UUID;

/**
 * Threads e-mails about one issue: every e-mail refers (In-Reply-To, References) to the issue's
 * thread id "&lt;issue-ID@jira&gt;", and gets a message id of its own within the issue.
 */
public class JiraMailThreader implements MailThreader {
	private final Issue issue;

	public JiraMailThreader(Issue issue) {
		this.issue = issue;
	}

	private String threadId() {
		return "<issue-" + issue.getId() + "@jira>";
	}

	@Override
	public void threadEmail(Email email) {
		email.addHeader("In-Reply-To", threadId());
		email.addHeader("References", threadId());
	}

	/** A new id on each call: "&lt;KEY-UUID@jira&gt;". */
	@Override
	public String getCustomMessageId(Email email) {
		return "<" + issue.getKey() + "-" + UUID.randomUUID() + "@jira>";
	}
}
