/*
 * Checks the "Emails" tab through the host's "show" command, which prints whether the panel is
 * shown, how many entries it lists, and then its HTML. Each test first posts SEND as fred, so
 * TEST-1 has one logged e-mail and TEST-2 none. Without a licence the tab is hidden until the
 * display setting is ALWAYS, and then it shows with no reply links.
 */
package com.evbeno.jira.plugin.emailissue.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;

import host.Commands;
import host.Host;

import org.junit.Test;

/** The "Emails" issue tab panel: the logged e-mails of an issue. */
public class AuditLogPanelTest {

	/**
	 * Mails mary about TEST-1 through the REST resource, which also writes the audit-log entry the
	 * panel reads.
	 */
	private static final String SEND = "rest POST /email {\"issue\":\"TEST-1\",\"to\":[\"mary\"],\"emailSubject\":\"Hello\",\"emailBody\":\"See this issue.\"}";

	@Test
	public void listsTheLoggedEmailsOfTheIssueWithReplyLinks() throws Exception {
		Commands c = new Commands(Host.boot(null, new PaidLicence()));
		c.run("as fred");
		c.run(SEND);
		String out = c.run("show email-audit-log-panel TEST-1");
		assertTrue(out, out.startsWith("email-audit-log-panel: shown, 1 entries\n"));
		assertTrue(out, out.contains("sent an e-mail Fred Smith"));
		// The logged subject carries the "(TEST-1) Login page fails" prefix the send puts before
		// the given subject.
		assertTrue(out, out.contains("<dd>(TEST-1) Login page fails Hello</dd>") && out.contains(">Mary Jones</a>"));
		// The ampersand in the reply link is HTML-escaped.
		assertTrue(out, out.contains("EmailThisIssue!reply.jspa?id=10100&amp;auditId="));
		assertEquals("email-audit-log-panel: shown, 0 entries", c.run("show email-audit-log-panel TEST-2"));
	}

	@Test
	public void displaySettingAndLicenceDecideTheTabAndItsLinks() throws Exception {
		Host host = Host.boot(null);
		Commands c = new Commands(host);
		c.run("as fred");
		c.run(SEND);
		assertEquals("email-audit-log-panel: hidden", c.run("show email-audit-log-panel TEST-1"));
		ConfigurationManager settings = host.getComponent(ConfigurationManager.class);
		Configuration global = settings.getGlobalConfiguration();
		global.setEmailLogDisplay(Configuration.EmailLogDisplayOption.ALWAYS);
		settings.updateGlobalConfiguration(global);
		String out = c.run("show email-audit-log-panel TEST-1");
		assertTrue(out, out.startsWith("email-audit-log-panel: shown, 1 entries\n"));
		assertFalse(out, out.contains("reply.jspa"));
		c.run("as nobody");
		// Under ALWAYS even the user "nobody" is shown the panel.
		assertTrue(c.run("show email-audit-log-panel TEST-1").startsWith("email-audit-log-panel: shown"));
	}
}
