/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

import javax.mail.Message;

/**
 * Follows one run of a message handler: its warnings and the messages it rejected.
 */
public interface MessageHandlerExecutionMonitor extends MessageHandlerErrorCollector {
	void messageRejected(Message message, String reason);
}
