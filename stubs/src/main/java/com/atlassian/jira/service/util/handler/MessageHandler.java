/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Handles one incoming mail message, configured by its handler parameters.
 */
public interface MessageHandler {
	void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector);

	/** True when the message was dealt with (and may be removed from the mailbox). */
	boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException;
}
