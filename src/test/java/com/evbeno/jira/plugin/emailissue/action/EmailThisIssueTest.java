/*
 * Tests e-mailing a single issue in two ways. One goes through the EmailThisIssue action run in a
 * Commands session; the other calls EmailBuilder.sendEmail directly with a hand-built
 * EmailDefinitionImpl. Before each test, boot starts a licensed host, logs in the sending user and
 * loads TEST-1. Results are read from the mail queue through sentTo, from the audit log and from
 * the issue's comments. The definition and send helpers check recipient filtering by event and
 * configuration without going through the action's form.
 */
package com.evbeno.jira.plugin.emailissue.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;

import host.Commands;
import host.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** E-mailing one issue: the EmailThisIssue action and the send chain behind it. */
public class EmailThisIssueTest {

	/**
	 * Rebuilt before every test by boot, so no configuration, template, log entry or queued mail
	 * carries over.
	 */
	private Host host;
	private Commands commands;
	private Issue issue;

	@Before
	public void boot() throws Exception {
		host = Host.boot(null, new PaidLicence());
		commands = new Commands(host);
		commands.run("as fred");
		// Loaded after login. Id 10100 in the action lines below refers to this issue, as the
		// redirects to /browse/TEST-1 show.
		issue = host.getComponent(IssueManager.class).getIssueObject("TEST-1");
	}

	@Test
	public void emailsIssueRenderedFromStoredTemplate() {
		// A stored template: the subject uses issue variables and the HTML places the typed body
		// through $mailBody.
		Template t = host.getComponent(TemplateDao.class).create();
		t.setName("Team");
		t.setSubject("[$issue.key] $issue.summary");
		t.setHtml("<p>Dear team,</p>$mailBody");
		t.save();
		// recipients=o:watchers adds the issue's watchers to the named user; the expected To set
		// holds one address beyond that user's. The plus in the body is URL-encoded as a space.
		String out = commands.run("action EmailThisIssue id=10100 emailIssueTo=mary recipients=o:watchers templateId=" + t.getID()
				+ " emailIssueBody=Hello+there");
		assertEquals("result: redirect:/browse/TEST-1", out);
		String mail = commands.run("outbox");
		// The trailing newline in the check shows the subject is exactly the rendered template,
		// with nothing added after it.
		assertTrue(mail, mail.contains("subject: [TEST-1] Login page fails\n"));
		// The body arrives decoded and wrapped in a paragraph, directly after the template's HTML.
		assertTrue(mail, mail.contains("<p>Dear team,</p><p>Hello there</p>"));
		// To is compared as a set, since the order of the addresses is not fixed by the test.
		assertEquals(new HashSet<String>(Arrays.asList("mary@company.example", "admin@company.example")), sentTo(0));
		AuditLogEntry[] log = host.getComponent(AuditLogDao.class).findAll();
		assertEquals(1, log.length);
		assertEquals("fred", log[0].getSenderKey());
		assertEquals("Team", log[0].getTemplateName());
		// Sending also adds a comment with the body. It is the second comment, after the one
		// TEST-1 already holds.
		List<Comment> comments = host.getComponent(CommentManager.class).getComments(issue);
		assertEquals(2, comments.size());
		assertTrue(comments.get(1).getBody(), comments.get(1).getBody().contains("Hello there"));
	}

	@Test
	public void filtersInactiveAndListedRecipients() throws Exception {
		ConfigurationManager config = host.getComponent(ConfigurationManager.class);
		Configuration global = config.getGlobalConfiguration();
		// Both lists hold regular expressions, and the whitelist separates them with CRLF. An
		// address is sent to only if it matches a whitelist entry and no blacklist entry.
		global.setRecipientWhitelist(".*@company\\.example\r\n.*@example\\.com");
		global.setRecipientBlacklist("admin@.*");
		config.updateGlobalConfiguration(global);
		// Of the five recipients only two remain. The user gone is inactive, admin matches the
		// blacklist, and the elsewhere address matches no whitelist entry.
		send(definition("mary gone admin x@elsewhere.org y@example.com", null), "fred");
		assertEquals(new HashSet<String>(Arrays.asList("mary@company.example", "y@example.com")), sentTo(0));

		// With inactive recipients allowed, the same inactive user passes, since its address also
		// passes both lists.
		global.setInactiveRecipients(true);
		config.updateGlobalConfiguration(global);
		send(definition("gone", null), "fred");
		// Index 1 is the second queued mail; the first send's mail stays at index 0.
		assertEquals(new HashSet<String>(Arrays.asList("gone@company.example")), sentTo(1));
	}

	@Test
	public void eventMailSkipsOwnChangesAndReadersOutsideSecuredComment() throws Exception {
		ApplicationUser fred = user("fred");
		// An event raised by the sender leaves the sender out, even though the sender is named in
		// To.
		send(definition("fred mary", new IssueEvent(issue, new HashMap<String, Object>(), fred, EventType.ISSUE_UPDATED_ID, true)), "fred");
		assertEquals(new HashSet<String>(Arrays.asList("mary@company.example")), sentTo(0));

		// A comment restricted to the jira-administrators group. For the commented event only a
		// reader in that group is kept, and the comment's author is dropped as well.
		Comment secret = host.getComponent(CommentManager.class).create(issue, user("mary"), "Admins only", "jira-administrators", null, false);
		send(definition("fred mary admin", new IssueEvent(issue, fred, secret, null, null, new HashMap<String, Object>(),
				EventType.ISSUE_COMMENTED_ID, true, false)), "fred");
		assertEquals(new HashSet<String>(Arrays.asList("admin@company.example")), sentTo(1));
	}

	@Test
	public void replyReplyAllAndForwardTakeRecipientsFromLoggedEmail() {
		// Logs an email with To and Cc, which the reply forms below read back by audit id.
		commands.run("action EmailThisIssue id=10100 emailIssueTo=mary emailIssueCc=admin emailIssueSubject=Status emailIssueBody=Done");
		long auditId = host.getComponent(AuditLogDao.class).findAll()[0].getID();
		// Answering as a different user shows how each form derives its recipients from the logged
		// email.
		commands.run("as mary");

		String reply = commands.run("action EmailThisIssue!reply id=10100 auditId=" + auditId);
		// Reply addresses only the original sender, clears Cc and prefixes the subject with "Re:
		// ".
		assertTrue(reply, reply.contains("name=\"emailIssueTo\" value=\"fred\""));
		assertTrue(reply, reply.contains("name=\"emailIssueCc\" value=\"\""));
		assertTrue(reply, reply.contains("name=\"emailIssueSubject\" value=\"Re: Status\""));

		String replyAll = commands.run("action EmailThisIssue!replyAll id=10100 auditId=" + auditId);
		// Reply all keeps the logged To, now as an address, adds the original sender, and keeps
		// the logged Cc.
		assertTrue(replyAll, replyAll.contains("name=\"emailIssueTo\" value=\"mary@company.example,fred\""));
		assertTrue(replyAll, replyAll.contains("name=\"emailIssueCc\" value=\"admin@company.example\""));

		// Forward leaves To empty and prefixes the subject with "Fwd: ".
		String forward = commands.run("action EmailThisIssue!forward id=10100 auditId=" + auditId);
		assertTrue(forward, forward.contains("name=\"emailIssueTo\" value=\"\""));
		assertTrue(forward, forward.contains("name=\"emailIssueSubject\" value=\"Fwd: Status\""));

		// the logged email belongs to TEST-1: the form of TEST-2 takes nothing from it
		String otherIssue = commands.run("action EmailThisIssue!forward id=10101 auditId=" + auditId);
		// For another issue the form still renders for input, but nothing of the logged email
		// fills it.
		assertTrue(otherIssue, otherIssue.contains("result: input") && !otherIssue.contains("Status"));
	}

	@Test
	public void sendFormOffersTheMarkedTransitionsByName() {
		String form = commands.run("action EmailThisIssue!view id=10100");
		// Only transition 4, Start Progress, is offered, after an empty first option.
		assertTrue(form, form.contains("<select name=\"transitionId\">\n<option value=\"\"></option>\n<option value=\"4\" >Start Progress</option>\n</select>"));
	}

	@Test
	public void unlicensedSendIsRefused() throws Exception {
		// A host without PaidLicence: sending, viewing the form and resending all return to the
		// issue page, and nothing is queued.
		Host unpaidHost = Host.boot(null);
		Commands unpaid = new Commands(unpaidHost);
		unpaid.run("as fred");
		assertEquals("result: redirect:/browse/TEST-1", unpaid.run("action EmailThisIssue id=10100 emailIssueTo=mary emailIssueBody=Hi"));
		assertEquals("result: redirect:/browse/TEST-1", unpaid.run("action EmailThisIssue!view id=10100"));
		// The audit entry is created directly through the DAO, so resend has a logged email to act
		// on although nothing was sent on this host.
		AuditLogEntry logged = unpaidHost.getComponent(AuditLogDao.class).create(user("fred"), issue, "Status", "Done", "", "", "mary",
				null, null, "text", false, false, false, null, null, "OPERATION", false, AuditLogEntry.EmailType.OUTGOING);
		assertEquals("result: redirect:/browse/TEST-1", unpaid.run("action EmailThisIssue!resend id=10100 auditId=" + logged.getID()));
		assertEquals("outbox empty", unpaid.run("outbox"));
	}

	@Test
	public void nothingIsSentWithoutRecipients() throws Exception {
		String out = commands.run("action EmailThisIssue id=10100 emailIssueBody=Hi");
		// Without any recipient the action stays on the input result and reports the error.
		assertTrue(out, out.startsWith("result: input6\nerrors: [No recipients"));
		// A direct send whose only recipient is inactive is also dropped. Neither path queues mail
		// or writes an audit entry.
		send(definition("gone", null), "fred");
		assertEquals("outbox empty", commands.run("outbox"));
		assertEquals(0, host.getComponent(AuditLogDao.class).findAll().length);
	}

	@Test
	public void namedAddressOfAUserIsNoExternalRecipient() {
		ConfigurationManager config = host.getComponent(ConfigurationManager.class);
		Configuration global = config.getGlobalConfiguration();
		// Sets externalRecipients to 1 in the global configuration.
		global.setExternalRecipients(1);
		config.updateGlobalConfiguration(global);
		// The recipient is a display name followed by an address in angle brackets, URL-encoded.
		// It is expected to resolve to that user's own address and still be sent.
		assertEquals("result: redirect:/browse/TEST-1",
				commands.run("action EmailThisIssue id=10100 emailIssueTo=Mary%3Cmary%40company.example%3E emailIssueBody=Hi"));
		assertEquals(new HashSet<String>(Arrays.asList("mary@company.example")), sentTo(0));
	}

	private ApplicationUser user(String name) {
		return host.getComponent(UserManager.class).getUserByName(name);
	}

	private EmailDefinitionImpl definition(String to, IssueEvent event) {
		// Three empty recipient lists leave the To text as the only source of recipients. The
		// source is EVENT when an event is given and OPERATION otherwise, and the event is also
		// set on the definition.
		EmailDefinitionImpl def = new EmailDefinitionImpl(issue, new ArrayList<Recipient>(), new ArrayList<Recipient>(),
				new ArrayList<Recipient>(), new EmailOptions("emailFormat=text"), "Hi", "Subject", null, to, "", "",
				host.getComponent(I18nHelper.class), null, event == null ? EmailSource.OPERATION : EmailSource.EVENT);
		def.setIssueEvent(event);
		return def;
	}

	private void send(EmailDefinitionImpl def, String sender) throws Exception {
		// The sender is set on the definition as its remote user and also passed to sendEmail.
		def.setRemoteUser(user(sender));
		host.getComponent(EmailBuilder.class).sendEmail(def, user(sender));
	}

	/** The To addresses of the n-th queued mail. */
	private HashSet<String> sentTo(int n) {
		// Mails are read in queue order from the host's mail store. To is split on commas with
		// optional spaces and returned as a set, so order does not matter.
		SingleMailQueueItem item = (SingleMailQueueItem) host.jira().all("mail").get(n);
		return new HashSet<String>(Arrays.asList(item.getEmail().getTo().split(",\\s*")));
	}
}
