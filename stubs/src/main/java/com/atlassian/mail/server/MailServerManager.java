/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.mail.server;

/**
 * The configured mail servers.
 */
public interface MailServerManager {
	/** The default outgoing server; null when none is configured. */
	SMTPMailServer getDefaultSMTPMailServer();
}
