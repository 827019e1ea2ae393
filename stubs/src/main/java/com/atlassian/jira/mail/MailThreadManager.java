/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail;

import com.atlassian.jira.issue.Issue;

import javax.mail.Message;

/**
 * Knows which issue the e-mails of a thread are about.
 */
public interface MailThreadManager {
	/** The issue the message replies about (by its reply headers); null when none is known. */
	Issue getAssociatedIssueObject(Message message);
}
