/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail;

/**
 * The host's e-mail bean.
 */
public class Email extends com.atlassian.mail.Email {

	public Email(String to) {
		super(to);
	}

	public Email(String to, String cc, String bcc) {
		super(to, cc, bcc);
	}
}
