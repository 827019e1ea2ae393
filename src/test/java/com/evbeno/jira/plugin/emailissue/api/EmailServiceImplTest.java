/*
 * Calls the public EmailService component directly with an EmailDefinitionApi, the way another
 * plug-in would, and checks the mail in the host's outbox and the audit log. Recipients given as
 * user names or as "o:" role tokens are turned into addresses. A call with no issue, or with an
 * issue that does not exist, sends nothing.
 */
package com.evbeno.jira.plugin.emailissue.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;

import host.Commands;
import host.Host;

import java.util.Arrays;

import org.junit.Test;

/** The public EmailService component, as another plug-in would call it. */
public class EmailServiceImplTest {

	@Test
	public void sendsTheDefinedEmailAsTheLoggedInUser() throws Exception {
		// Booted without a licence, so this service sends even though the admin screens would be
		// locked.
		Host host = Host.boot(null);
		Commands commands = new Commands(host);
		commands.run("as fred");
		EmailDefinitionApi mail = new EmailDefinitionApi();
		mail.setIssue("TEST-2");
		// "mary" is a user name and becomes her stored address; the external address is used as it
		// is.
		mail.setTo(Arrays.asList("mary", "partner@example.com"));
		mail.setEmailSubject("Notes");
		mail.setEmailBody("From another plug-in");
		host.getComponent(EmailService.class).sendEmail(mail);
		String outbox = commands.run("outbox");
		assertTrue(outbox, outbox.contains("to: mary@company.example,partner@example.com"));
		// The subject gets the issue key and summary in front of the given subject.
		assertTrue(outbox, outbox.contains("subject: (TEST-2) Write the release notes Notes"));
		assertTrue(outbox, outbox.contains("From another plug-in"));
		AuditLogEntry[] log = host.getComponent(AuditLogDao.class).findAll();
		assertEquals(1, log.length);
		assertEquals("TEST-2", log[0].getIssueKey());
		// The audit entry records the logged-in user fred as the sender.
		assertEquals("fred", log[0].getSenderKey());
	}

	@Test
	public void watchersInCcGetTheEmail() throws Exception {
		Host host = Host.boot(null);
		EmailDefinitionApi mail = new EmailDefinitionApi();
		mail.setIssue("TEST-1");
		mail.setCc(Arrays.asList("o:watchers"));
		host.getComponent(EmailService.class).sendEmail(mail);
		String outbox = new Commands(host).run("outbox");
		// No user is logged in here; "o:watchers" expands to TEST-1's watchers, and admin is the
		// only one.
		assertTrue(outbox, outbox.contains("cc: admin@company.example\n"));
	}

	@Test
	public void noIssueOrAnUnknownOneSendsNothing() throws Exception {
		Host host = Host.boot(null);
		EmailDefinitionApi mail = new EmailDefinitionApi();
		mail.setTo(Arrays.asList("mary"));
		// The first call has no issue, the second an unknown key; neither may queue mail.
		host.getComponent(EmailService.class).sendEmail(mail);
		mail.setIssue("TEST-9");
		host.getComponent(EmailService.class).sendEmail(mail);
		assertEquals("outbox empty", new Commands(host).run("outbox"));
	}
}
