/*
 * Feeds incoming mail files to the plug-in's mail handler through the host's "mail" command and
 * checks what the mail does. It covers issues created from new mail, comments added from replies,
 * field rules, transitions, Service Desk handling, attachment blacklists, failure logging and the
 * licence guard. boot creates an auto-reply template and a mail handler context for new Bugs (type
 * 1) of TEST, and several tests change or extend that context before sending. Mails come from
 * example files or are built in a temporary folder from headers and a body, and the results are
 * read back from issues, comments, the outbox and the handler log.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.action.config.EmailField;
import com.evbeno.jira.plugin.emailissue.entity.AttachmentNameFilterDao;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParamsDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldContext;
import com.evbeno.jira.plugin.emailissue.entity.FieldContextDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldRule;
import com.evbeno.jira.plugin.emailissue.entity.MD5PatternDao;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLog;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLogDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.template.EmailTemplateTheme;
import com.evbeno.jira.plugin.emailissue.util.MD5Util;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;

import host.Commands;
import host.Host;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ofbiz.core.entity.ConnectionFactory;

/** Incoming mail, handed by the host's mail service to the descriptor's message handler. */
public class EmailThisIssueMailHandlerTest {

	/**
	 * The handler parameters: new issues go to TEST as type 1, admin is the fallback reporter and
	 * quoted text is stripped.
	 */
	private static final String PARAMS = " project=TEST issuetype=1 reporterusername=admin stripquotes=true";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Host host;
	private Commands commands;
	/**
	 * Kept so that tests can switch its options or delete it, changing how the handler treats the
	 * mail.
	 */
	private AutoReplyParams mailHandlerContext;

	/** Licensed; new Bugs of TEST are answered with an auto-reply template. */
	@Before
	public void boot() throws Exception {
		host = Host.boot(null, new PaidLicence());
		commands = new Commands(host);
		Template reply = host.getComponent(TemplateDao.class).create();
		reply.setName("Auto-reply");
		reply.setSubject("Received: $issue.summary");
		reply.setHtml("<p>We received your request $issue.key.</p>");
		reply.save();
		mailHandlerContext = host.getComponent(AutoReplyParamsDao.class).create();
		mailHandlerContext.setProjectId(10000L);
		mailHandlerContext.setIssueTypeId(1L);
		mailHandlerContext.setTemplate(reply);
		mailHandlerContext.save();
	}

	private String mail(String file, String params) {
		return commands.run("mail emailThisIssueMailHandler " + file + params);
	}

	/**
	 * Puts MIME-Version between the given headers and body, so a body starting with "\n" leaves a
	 * blank line that ends the headers. A body without that blank line (as in
	 * mailWithoutFromGoesToDefaultReporterOrIsRejected) adds more header lines, such as
	 * Content-Type.
	 */
	private String mail(String headers, String body, String params) throws Exception {
		File eml = folder.newFile();
		FileUtils.writeStringToFile(eml, headers + "\nMIME-Version: 1.0\n" + body, "UTF-8");
		return mail(eml.getPath(), params);
	}

	private Issue issue(String key) {
		return host.getComponent(IssueManager.class).getIssueObject(key);
	}

	private static List<String> attachmentNames(Issue issue) {
		List<String> names = new ArrayList<String>();
		for (Attachment a : issue.getAttachments()) names.add(a.getFilename());
		return names;
	}

	@Test
	public void newMailCreatesIssueWithAttachmentAndAutoReplies() {
		// The new issue gets key TEST-3, after the seeded TEST-1 and TEST-2.
		String out = mail("examples/mail/with-attachment.eml", PARAMS);
		assertTrue(out, out.startsWith("handled: true"));
		Issue created = issue("TEST-3");
		assertEquals("Error log of our nightly import", created.getSummary());
		assertEquals("Our nightly import failed, the log is attached.", created.getDescription().trim());
		// The reporter is admin, from reporterusername, while the auto-reply below still goes to
		// the sender's address.
		assertEquals("admin", created.getReporter().getName());
		assertEquals("[import.log]", attachmentNames(created).toString());
		String outbox = commands.run("outbox");
		assertTrue(outbox, outbox.contains("to: jane@customer.example\n"));
		assertTrue(outbox, outbox.contains("subject: Received: Error log of our nightly import\n"));
		assertTrue(outbox, outbox.contains("We received your request TEST-3."));
	}

	@Test
	public void replyWithIssueKeyInSubjectCommentsWithoutQuotes() {
		// no mail handler context: the handler's own comment (with one, a rich-text comment field
		// takes the whole mail, cut only by the context's split patterns)
		host.getComponent(AutoReplyParamsDao.class).delete(mailHandlerContext);
		// The subject holds an existing key, so the mail becomes a comment on TEST-1 by the sender
		// mary, with the quoted part stripped.
		String out = mail("examples/mail/reply.eml", PARAMS);
		assertTrue(out, out.startsWith("handled: true"));
		List<Comment> comments = host.getComponent(CommentManager.class).getComments(issue("TEST-1"));
		Comment last = comments.get(comments.size() - 1);
		assertEquals("mary", last.getAuthorApplicationUser().getName());
		assertEquals("Fixed in build 42, please check again.", last.getBody());
	}

	/** The field rules of new Bugs of TEST, run by the mail handler context. */
	private FieldContext fieldRules() {
		// Field rules run only when the context asks for issue fields to be initialized.
		mailHandlerContext.setInitializeIssueFields(Boolean.TRUE);
		mailHandlerContext.save();
		FieldContext fields = host.getComponent(FieldContextDao.class).create();
		fields.setProjectId(10000L);
		fields.setIssueType(1L);
		fields.save();
		return fields;
	}

	/** A SET rule on the part of the mail that matches; its value is a capture group (by number) or a text. */
	private void setRule(FieldContext fields, String fieldId, EmailField part, String regexp, Object value) {
		FieldRule rule = host.getComponent(FieldDao.class).create();
		rule.setFieldContext(fields);
		rule.setFieldId(fieldId);
		rule.setEmailField(part);
		rule.setRegexp(regexp);
		// An Integer value means "take this capture group of the match"; any other value is a
		// String used as the field's literal value.
		if (value instanceof Integer) {
			rule.setValueFromCaptureGroup(true);
			rule.setGroup((Integer) value);
		} else {
			rule.setValue((String) value);
		}
		rule.setFieldRuleType(FieldRule.FieldRuleType.SET);
		rule.save();
	}

	@Test
	public void fieldRuleSetsAssigneeFromBody() {
		// Takes capture group 1 of "Assignee: (\w+)" in the body as the assignee's user name, mary
		// here.
		setRule(fieldRules(), "assignee", EmailField.BODY, "Assignee: (\\w+)", 1);
		mail("examples/mail/new-issue.eml", PARAMS);
		// The reporter is the sender fred, not the fallback admin, because the sender is a known
		// user.
		assertEquals("fred", issue("TEST-3").getReporter().getName());
		assertEquals("mary", issue("TEST-3").getAssignee().getName());
	}

	@Test
	public void labelsAndSelectRulesSetTheNewIssuesFields() {
		FieldContext fields = fieldRules();
		setRule(fields, "labels", EmailField.SUBJECT, "Printer", "Hardware, floor 2");
		// The literal "high" selects the option whose value is "High" in that select field.
		setRule(fields, "customfield_10303", EmailField.SUBJECT, "jams", "high");
		mail("examples/mail/new-issue.eml", PARAMS);
		Issue created = issue("TEST-3");
		List<String> labels = new ArrayList<String>();
		for (Label l : created.getLabels()) labels.add(l.getLabel());
		assertEquals(new HashSet<String>(Arrays.asList("hardware", "floor2")), new HashSet<String>(labels));
		CustomField severity = host.getComponent(CustomFieldManager.class).getCustomFieldObject("customfield_10303");
		assertEquals("High", ((Option) created.getCustomFieldValue(severity)).getValue());
	}

	@Test
	public void replyRunsTheIssuesEmailTransition() {
		// Resolves TEST-1 first, so the reply's transition has a visible effect: it brings the
		// issue back to Open.
		host.getComponent(IssueTransitioner.class).transitionIssue(issue("TEST-1"), "Resolve Issue", null);
		assertEquals("Resolved", issue("TEST-1").getStatus().getName());
		mailHandlerContext.setExecuteTransition(Boolean.TRUE);
		mailHandlerContext.save();
		assertTrue(mail("examples/mail/reply.eml", PARAMS).startsWith("handled: true"));
		assertEquals("Open", issue("TEST-1").getStatus().getName());
	}

	/** A mail handler context (not yet saved) that hands Tasks of SD to the Service Desk handlers. */
	private AutoReplyParams serviceDeskContext() {
		// Left unsaved so that each caller can set more fields before its one save.
		AutoReplyParams desk = host.getComponent(AutoReplyParamsDao.class).create();
		desk.setProjectId(10001L);
		desk.setIssueTypeId(3L);
		desk.setProcessingStrategy(AutoReplyParams.ProcessingType.SERVICEDESK);
		return desk;
	}

	@Test
	public void serviceDeskReplyOfTheCustomerCommentsAndHandsTheRequestToSupport() throws Exception {
		serviceDeskContext().save();
		// The mail has no reporterusername-style sender mapping; the sender carol becomes the
		// comment author, and the comment is prefixed with "Comment by" and her address.
		String out = mail("From: carol@customer.example\nSubject: Re: [SD-1] Printer is offline\nContent-Type: text/plain",
				"\nIt prints again, thank you.", " project=SD issuetype=3 reporterusername=admin");
		assertTrue(out, out.startsWith("handled: true"));
		List<Comment> comments = host.getComponent(CommentManager.class).getComments(issue("SD-1"));
		assertEquals(1, comments.size());
		assertEquals("carol", comments.get(0).getAuthorApplicationUser().getName());
		assertEquals("Comment by carol@customer.example: \nIt prints again, thank you.", comments.get(0).getBody().trim());
		// The reply also moves the request to "Waiting for support".
		assertEquals("Waiting for support", issue("SD-1").getStatus().getName());
	}

	@Test
	public void publicSignupInvitesTheNewCustomerWithTheWelcomeTheme() throws Exception {
		// Turns on public signup straight in the Service Desk table, so an unknown sender may
		// become a customer; the connection is closed right after.
		Connection db = ConnectionFactory.getConnection("defaultDS");
		db.createStatement().executeUpdate("UPDATE AO_54307E_SERVICEDESK SET PUBLIC_SIGNUP = TRUE");
		db.close();
		Template welcome = host.getComponent(TemplateDao.class).create();
		welcome.setName("Welcome");
		welcome.setSubject(EmailTemplateTheme.SD_WELCOME.getSubject());
		welcome.setText(EmailTemplateTheme.SD_WELCOME.getTextBody());
		welcome.save();
		AutoReplyParams desk = serviceDeskContext();
		// The welcome template is chosen by ID for customers the handler creates.
		desk.setCustomerCreatedTemplateId((long) welcome.getID());
		desk.save();
		mail("From: newbie@customer.example\nSubject: Re: [SD-1] Printer is offline\nContent-Type: text/plain",
				"\nMine too.", " project=SD issuetype=3 reporterusername=admin");
		String outbox = commands.run("outbox");
		assertTrue(outbox, outbox.contains("to: newbie@customer.example\n"));
		assertTrue(outbox, outbox.contains("subject: Invitation to the help desk of Service Desk\n"));
		assertTrue(outbox, outbox.contains("Hello newbie@customer.example,\n\nyou have been invited to the help desk of Service Desk."));
		assertTrue(outbox, outbox.endsWith("/servicedesk/customer/portal/2"));
		// No "$" may remain, so every template variable was filled in.
		assertFalse(outbox, outbox.contains("$"));
		ProjectRoleManager roles = host.getComponent(ProjectRoleManager.class);
		// The unknown sender was created as a user under their address and added to the project's
		// customer role.
		assertTrue(roles.isUserInProjectRole(host.getComponent(UserManager.class).getUserByName("newbie@customer.example"),
				roles.getProjectRole("Service Desk Customers"), host.getComponent(ProjectManager.class).getProjectObjByKey("SD")));
	}

	@Test
	public void attachmentsOnFileNameOrMd5BlacklistAreDropped() throws Exception {
		// A file-name pattern and a content MD5 pattern; either match drops an attachment.
		host.getComponent(AttachmentNameFilterDao.class).create("programs", ".*\\.exe");
		host.getComponent(MD5PatternDao.class).create("known spam", MD5Util.md5Hex("buy now"));
		String part = "\n--B\nContent-Type: application/octet-stream\nContent-Disposition: attachment; filename=\"%s\"\n\n%s";
		// Three attachments: setup.exe matches the name pattern, and offer.txt's content "buy now"
		// matches the MD5 entry, so only notes.txt is kept.
		String out = mail("From: fred@company.example\nSubject: Files\nContent-Type: multipart/mixed; boundary=\"B\"",
				"\n--B\nContent-Type: text/plain\n\nThree files." + String.format(part, "setup.exe", "MZ")
						+ String.format(part, "offer.txt", "buy now") + String.format(part, "notes.txt", "kept") + "\n--B--\n",
				PARAMS);
		assertTrue(out, out.startsWith("handled: true"));
		assertEquals("[notes.txt]", attachmentNames(issue("TEST-3")).toString());
	}

	@Test
	public void failedMailIsLoggedAndDeletedOverRest() throws Exception {
		// a reply whose second text part is broken base64: reading the comment fails
		String out = mail("From: fred@company.example\nSubject: Re: TEST-1 broken\nMessage-ID: <broken@mail.example>\n"
				+ "Content-Type: multipart/mixed; boundary=\"B\"",
				"\n--B\nContent-Type: text/plain\n\nText.\n--B\nContent-Type: text/plain\nContent-Transfer-Encoding: base64\n\nA\n--B--\n",
				PARAMS);
		// Even a failed mail reports "handled: true"; the failure shows up only in the handler
		// log.
		assertTrue(out, out.startsWith("handled: true"));
		MailHandlerLog[] log = host.getComponent(MailHandlerLogDao.class).findAll();
		assertEquals(1, log.length);
		assertEquals("Re: TEST-1 broken", log[0].getEmailSubject());
		assertEquals("fred@company.example", log[0].getFromAddress());
		// TEST-1 still has just one comment, so nothing from the broken mail was added.
		assertEquals(1, host.getComponent(CommentManager.class).getComments(issue("TEST-1")).size());
		// The log entry is deleted through the REST resource, which answers with status 200.
		assertEquals("200", commands.run("rest DELETE /mailhandlerlog/" + log[0].getID()));
		assertEquals(0, host.getComponent(MailHandlerLogDao.class).findAll().length);
	}

	@Test
	public void withoutLicenceNothingIsHandled() throws Exception {
		// Replaces the commands with ones on an unlicensed host; the licensed host from boot is no
		// longer used here.
		commands = new Commands(Host.boot(null));
		assertEquals("handled: false", mail("examples/mail/new-issue.eml", PARAMS));
		assertEquals("outbox empty", commands.run("outbox"));
	}

	@Test
	public void mailWithoutFromGoesToDefaultReporterOrIsRejected() throws Exception {
		// No From header at all; the body passed next starts with Content-Type, so that line
		// becomes a header.
		String noFrom = "To: jira@company.example\nSubject: Who am I";
		// Without reporterusername there is no one to report the issue, so the mail is rejected.
		String out = mail(noFrom, "Content-Type: text/plain\n\nAnonymous.", " project=TEST issuetype=1");
		assertTrue(out, out.startsWith("handled: false"));
		assertTrue(out, out.contains("rejected: Cannot create an issue from message 'Who am I': the sender is no user"));
		out = mail(noFrom, "Content-Type: text/plain\n\nAnonymous.", PARAMS);
		assertTrue(out, out.startsWith("handled: true"));
		// With the PARAMS fallback, admin reports the issue, and no auto-reply is sent because
		// there is no sender to send it to.
		assertEquals("admin", issue("TEST-3").getReporter().getName());
		assertEquals("outbox empty", commands.run("outbox"));
	}

	@Test
	public void settingsScreenGivesHandlerParametersToAdministratorsOnly() {
		commands.run("as admin");
		// The lower-case project key is shown in upper case, and the unset options createusers and
		// deleteemail are shown as false.
		String out = commands.run("action jetiEditHandlerDetails project=test issuetype=1 reporterusername=admin stripquotes=true");
		assertTrue(out, out.contains("<code>project=TEST, issuetype=1, reporterusername=admin, createusers=false, stripquotes=true, deleteemail=false</code>"));
		commands.run("as fred");
		// The same screen gives the error result for a non-administrator.
		assertTrue(commands.run("action jetiEditHandlerDetails!default").startsWith("result: error"));
	}
}
