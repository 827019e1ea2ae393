/*
 * Fires issue events into the plug-in's listener through the host's "event" command and reads the
 * mails it queues. Each test boots a host, creates one notification scheme that processes the
 * first matching rule, and binds it to project 10000 through a context. The rule helper then adds
 * rules, each with its own template and two recipients. The tests cover rule selection by event
 * type, type list, default rule, disabled flag and changelog filter, the text and HTML bodies of
 * comment events, and the need for a licence.
 */
package com.evbeno.jira.plugin.emailissue.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEvent;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEventDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationRecipientDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplate;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.RuleProcessorType;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.template.EmailTemplateTheme;

import host.Commands;
import host.Host;

import org.junit.Test;

/** Issue events, heard by the plug-in's listener, mailed by the notification scheme of the issue's context. */
public class EventNotificationTest {

	private Host host;
	private Commands commands;
	private NotificationTemplate scheme;

	/**
	 * The components handed in go to Host.boot; passing a PaidLicence licenses the host, and
	 * passing nothing leaves it unlicensed.
	 */
	private void boot(Object... handedIn) throws Exception {
		host = Host.boot(null, handedIn);
		commands = new Commands(host);
		commands.run("as fred");
		// PROCESS_FIRST_MATCHING is the processor type used by
		// rulesPickTheEventByTypeListDefaultAndDisabledFlag, where several rules could match one
		// event.
		scheme = host.getComponent(NotificationTemplateDao.class).create("Scheme", null, RuleProcessorType.PROCESS_FIRST_MATCHING);
		// Binds the scheme to every issue of project 10000, so TEST issues are mailed by it.
		Context context = host.getComponent(ContextDao.class).create();
		context.setProjectId(10000L);
		context.setNotification(scheme);
		context.save();
	}

	/** A rule of the scheme for these event types, whose template has this subject, to the assignee and ops. */
	private NotificationEvent rule(Long eventTypeId, String eventTypeIds, String subject) {
		Template template = host.getComponent(TemplateDao.class).create();
		template.setName(subject);
		template.setSubject(subject + " $issue.key");
		template.setHtml("<p>$issue.summary</p>");
		template.save();
		// The event type ID may be null when the rule matches through the type list set next
		// instead.
		NotificationEvent rule = host.getComponent(NotificationEventDao.class).create(scheme, eventTypeId, template, false, null);
		rule.setEventTypeIds(eventTypeIds);
		rule.save();
		// Recipients are attached after the rule is saved, because each one refers to it.
		host.getComponent(NotificationRecipientDao.class).create("to", "o:assignee", rule);
		host.getComponent(NotificationRecipientDao.class).create("cc", "cc:ops@example.com", rule);
		return rule;
	}

	@Test
	public void eventMailsTheSchemeRecipientsWithTheRulesTemplate() throws Exception {
		boot(new PaidLicence());
		rule(1L, null, "Created");
		String out = commands.run("event 1 TEST-1");
		// One mail is queued even though it has two recipients: the assignee mary in To and ops in
		// Cc.
		assertTrue(out, out.startsWith("event Issue Created on TEST-1: 1 mail(s) queued"));
		assertTrue(out, out.contains("subject: Created TEST-1\n"));
		assertTrue(out, out.contains("mary@company.example") && out.contains("ops@example.com"));
		assertTrue(out, out.contains("<p>Login page fails</p>"));
	}

	@Test
	public void textMailForACommentShowsTheCommentsWords() throws Exception {
		boot(new PaidLicence());
		NotificationEvent rule = rule(5L, null, "Commented");
		rule.setEmailOptions("emailFormat=text");
		rule.save();
		rule.getTemplate().setText(EmailTemplateTheme.ISSUE_COMMENTED.getTextBody());
		rule.getTemplate().save();
		// comment=10200 picks the stored comment whose author and text the theme prints.
		String out = commands.run("event 5 TEST-1 comment=10200");
		assertTrue(out, out.contains("Fred Smith commented:\nI can reproduce it.\n"));
	}

	@Test
	public void serviceDeskCommentThemeNamesTheIssueAndShowsTheComment() throws Exception {
		boot(new PaidLicence());
		NotificationEvent rule = rule(5L, null, "Commented");
		Template template = rule.getTemplate();
		template.setSubject(EmailTemplateTheme.SD_REQUEST_COMMENTED.getSubject());
		template.setText(EmailTemplateTheme.SD_REQUEST_COMMENTED.getTextBody());
		template.setHtml(EmailTemplateTheme.SD_REQUEST_COMMENTED.getHtmlBody());
		template.save();
		String html = commands.run("event 5 TEST-1 comment=10200");
		// The theme's subject puts the issue key in brackets in front of the subject.
		assertTrue(html, html.contains("subject: (TEST-1) New comment on your request\n"));
		assertTrue(html, html.contains("<p>Fred Smith commented:</p><div><p>I can reproduce it.</p></div>"));
		// With the same template, switching the rule to text makes the listener render the text
		// body instead of the HTML.
		rule.setEmailOptions("emailFormat=text");
		rule.save();
		String text = commands.run("event 5 TEST-1 comment=10200");
		assertTrue(text, text.contains("body:\nI can reproduce it.\n\nKey: TEST-1\n"));
	}

	@Test
	public void rulesPickTheEventByTypeListDefaultAndDisabledFlag() throws Exception {
		boot(new PaidLicence());
		// No event type ID, only the list "5", so this rule is found through its list.
		NotificationEvent commented = rule(null, "5", "Listed");
		NotificationEvent updated = rule(2L, null, "Updated");
		updated.setDisabled(true);
		updated.save();
		rule(NotificationEvent.DEFAULT_EVENT_TYPE.getId(), null, "Default");
		// The event command is the message argument and runs before the outbox is read, since Java
		// evaluates arguments left to right.
		assertTrue(commands.run("event 5 TEST-1"), commands.run("outbox").contains("subject: Listed TEST-1"));
		// No rule names event 1, so the default event type rule sends the mail.
		assertTrue(commands.run("event 1 TEST-1"), commands.run("outbox").contains("subject: Default TEST-1"));
		// The only rule for event 2 is disabled; the test expects no mail, so the default rule
		// does not take its place.
		assertTrue(commands.run("event 2 TEST-1").contains(": 0 mail(s) queued"));

		commented.setEventTypeIds("5,1");
		commented.save();
		// The event is named rather than numbered; once the list holds 1, the listed rule is
		// preferred over the default rule.
		String out = commands.run("event IssueCreated TEST-1");
		assertTrue(out, out.contains("subject: Listed TEST-1"));
	}

	@Test
	public void changelogFilterNeedsOneOfItsFieldsChanged() throws Exception {
		boot(new PaidLicence());
		NotificationEvent rule = rule(2L, null, "Moved");
		// The rule fires only if "status" is among the changed fields.
		rule.setChangelogFilter("status");
		rule.save();
		assertTrue(commands.run("event 2 TEST-1 changed=assignee").contains(": 0 mail(s) queued"));
		assertTrue(commands.run("event 2 TEST-1 changed=assignee,status").contains(": 1 mail(s) queued"));
		// With no changelog given, the filter does not block the mail.
		assertTrue(commands.run("event 2 TEST-1").contains(": 1 mail(s) queued"));
	}

	@Test
	public void withoutLicenceTheListenerSendsNothing() throws Exception {
		// Booted without a licence; the rule exists, but the listener queues nothing.
		boot();
		rule(1L, null, "Created");
		assertTrue(commands.run("event 1 TEST-1").contains(": 0 mail(s) queued"));
		assertEquals("outbox empty", commands.run("outbox"));
	}
}
