/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.mail;

/**
 * Puts an e-mail into a conversation thread (its reply headers) and names its message id.
 */
public interface MailThreader {
	void threadEmail(Email email);

	String getCustomMessageId(Email email);
}
