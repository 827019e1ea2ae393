/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.mail;

import com.atlassian.mail.server.MailServerManager;

/**
 * Static access to the host's mail server manager, which the host sets on start.
 */
public final class MailFactory {
	private static volatile MailServerManager serverManager;

	private MailFactory() {
	}

	public static MailServerManager getServerManager() {
		return serverManager;
	}

	public static void setServerManager(MailServerManager manager) {
		serverManager = manager;
	}
}
