/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

import com.atlassian.jira.user.ApplicationUser;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Finds the users behind a mail message.
 */
public interface MessageUserProcessor {
	/** The user whose e-mail address is a sender (From) of the message; null when none. */
	ApplicationUser getAuthorFromSender(Message message) throws MessagingException;
}
