/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail.settings;

/**
 * The host's mail settings.
 */
public interface MailSettings {
	Send send();

	/** Settings of outgoing mail. */
	interface Send {
		/** True when outgoing mail is switched off by a system property of the host. */
		boolean isDisabledViaApplicationProperty();
	}
}
