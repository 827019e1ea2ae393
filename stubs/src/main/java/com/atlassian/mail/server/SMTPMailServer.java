/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.mail.server;

/**
 * An outgoing mail server. The plug-in only checks that one is configured.
 */
public interface SMTPMailServer {
}
