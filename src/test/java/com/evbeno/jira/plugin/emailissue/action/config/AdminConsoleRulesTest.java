/*
 * Exercises the admin console's actions end to end: notification schemes and their event rules,
 * mail handler contexts and their log, field extraction rules, and attachment filters by MD5
 * digest and by name pattern. Each test boots a fresh licensed host and logs in as administrator.
 * Saves go through Commands action lines and are checked both on rendered pages and through the
 * entity DAOs. schemeWithRule chains saves by taking each new id off its redirect with idOf. The
 * last test repeats a set of saving actions without a licence and as a non-administrator, then
 * checks that no entity table gained rows.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.entity.AttachmentNameFilterDao;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParamsDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldDao;
import com.evbeno.jira.plugin.emailissue.entity.MD5PatternDao;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLog;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLogDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEvent;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEventDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;

import host.Commands;
import host.Host;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.Test;

/** The admin console's notification schemes, mail handler contexts and log, field rules and attachment filters. */
public class AdminConsoleRulesTest {

	private Host host;
	private Commands commands;

	@Before
	public void boot() throws Exception {
		host = Host.boot(null, new PaidLicence());
		commands = new Commands(host);
		// The saving actions below are refused for non-administrators, as the last test shows, so
		// sessions start as admin.
		commands.run("as admin");
	}

	private String run(String line) {
		return commands.run(line);
	}

	private static void assertContains(String out, String... parts) {
		for (String part : parts) {
			assertTrue(part + " in:\n" + out, out.contains(part));
		}
	}

	/** The id a redirect hands on (its last parameter). */
	private String idOf(String redirect) {
		// A result that is not a redirect fails here, so a refused save is reported before its id
		// is used.
		assertTrue(redirect, redirect.startsWith("result: redirect:"));
		// Takes the text after the last "=": "...notificationTemplateId=1" gives "1".
		return StringUtils.substringAfterLast(redirect, "=");
	}

	/** A scheme with one rule for "Issue Created" mailing boss@example.com and the reporter; answers the rule's id. */
	private String schemeWithRule() {
		Template template = host.getComponent(TemplateDao.class).create();
		template.setName("Created");
		template.setSubject("Created $issue.key");
		template.setHtml("<b>$issue.summary</b>");
		template.save();
		// The add redirect carries the new scheme's id.
		String scheme = idOf(run("action jetiNotifications!add notificationName=Scheme ruleProcessorType=PROCESS_FIRST_MATCHING"));
		// eventTypeId=1 creates the rule for the event the javadoc names. The redirect carries the
		// new rule's id.
		String rule = idOf(run("action jetiNotificationEvents!add notificationTemplateId=" + scheme + " eventNotificationType=issueEvent eventTypeId=1"));
		// Saving binds the template, a literal address and the reporter role (o:reporter) to the
		// rule, then returns to the scheme's rule list.
		assertEquals("result: redirect:/secure/admin/jeti/jetiNotificationEvents.jspa?notificationTemplateId=" + scheme,
				run("action jetiEditNotificationEvent!save notificationEventId=" + rule + " eventTypeIds=1 templateId=" + template.getID()
						+ " emailIssueTo=boss@example.com recipients=o:reporter emailIssueSubject=Hello"));
		return rule;
	}

	@Test
	public void aSchemeRuleSavedInTheConsoleMailsOnItsEvent() {
		String rule = schemeWithRule();
		// The scheme id is read from the rule's parent, because schemeWithRule returns only the
		// rule's id.
		String scheme = "" + host.getComponent(NotificationEventDao.class).getById(Long.valueOf(rule)).getNotificationTemplate().getID();
		// Binds the scheme to project 10000, the project of TEST-1, through a context.
		run("action jetiEditContext!save projectId=10000 notificationId=" + scheme);
		// Event 1 on TEST-1 queues one mail to the literal address and the reporter, with subject
		// and body rendered from the template.
		assertContains(run("event 1 TEST-1"), "1 mail(s) queued", "to: boss@example.com,fred@company.example", "subject: Created TEST-1", "<b>Login page fails</b>");
	}

	@Test
	public void anEventRuleIsCopiedWithItsRecipientsToggledAndDeletedAlone() {
		String rule = schemeWithRule();
		// Copying opens the edit form for a new rule, id 2, with recipients, To and subject taken
		// from the original.
		String copy = run("action jetiEditNotificationEvent!copy notificationEventId=" + rule);
		assertContains(copy, "name=\"notificationEventId\" value=\"2\"", "<option value=\"o:reporter\" selected=\"selected\">",
				"name=\"emailIssueTo\" value=\"boss@example.com\"", "name=\"emailIssueSubject\" value=\"Hello\"");
		NotificationEventDao dao = host.getComponent(NotificationEventDao.class);
		// On a fresh host the one scheme has id 1.
		String list = "result: redirect:/secure/admin/jeti/jetiNotificationEvents.jspa?notificationTemplateId=1";
		// Each toggle flips disabled and returns to the rule list, so two toggles restore the
		// rule.
		assertEquals(list, run("action jetiEditNotificationEvent!toggle notificationEventId=2"));
		assertTrue(dao.getById(2L).getDisabled());
		assertEquals(list, run("action jetiEditNotificationEvent!toggle notificationEventId=2"));
		assertFalse(dao.getById(2L).getDisabled());
		// Deleting the original leaves only the copy, which keeps both its recipients: the address
		// and the reporter role.
		run("action jetiNotificationEvents!delete notificationTemplateId=1 notificationEventId=" + rule);
		NotificationEvent left = host.getComponent(NotificationTemplateDao.class).getById(1L).getEvents()[0];
		assertEquals(2, left.getID());
		assertEquals(2, left.getRecipients().length);
	}

	@Test
	public void aMailHandlerContextSavedIsResolvedForItsProjectAndIssueType() {
		// processingStrategy, userRecipientsHandling and sdCommentVisibility are passed on every
		// save, while projectId and issueTypeId select the context.
		String save = "action jetiEditMailHandlerContext!save processingStrategy=CREATE_OR_COMMENT userRecipientsHandling=EMAIL sdCommentVisibility=DEFAULT";
		// This context also sets the body split pattern "----", checked through the DAO below.
		assertEquals("result: redirect:/secure/admin/jeti/jetiAutoReply.jspa", run(save + " projectId=10000 issueTypeId=1 splitregex=----"));
		// A context with an issue type but no project. The checks below show it applies to project
		// 10000 and is listed as Any.
		run(save + " issueTypeId=3");
		// Saving the same project and issue type again is refused with a message instead of a
		// redirect.
		assertContains(run(save + " projectId=10000 issueTypeId=1"), "result: success6", "Context exists for this combination");
		AutoReplyParamsDao dao = host.getComponent(AutoReplyParamsDao.class);
		assertEquals("----", dao.resolveMailHandlerContext(10000L, 1L).getSplitregex());
		assertNull(dao.resolveMailHandlerContext(10000L, 3L).getProjectId());
		// Nothing matches issue type 5, neither for the project nor without one, so resolution
		// gives null.
		assertNull(dao.resolveMailHandlerContext(10000L, 5L));
		assertContains(run("action jetiAutoReply"), "<td>Test Project</td>\n<td>Bug</td>", "<td> Any </td>\n<td>Task</td>");
	}

	@Test
	public void purgingTheLogDeletesTheEntriesShownOrAllEntries() {
		AutoReplyParamsDao contexts = host.getComponent(AutoReplyParamsDao.class);
		AutoReplyParams one = contexts.create();
		AutoReplyParams two = contexts.create();
		MailHandlerLogDao dao = host.getComponent(MailHandlerLogDao.class);
		// Thirty days back puts this entry outside what the log page lists.
		Date old = DateUtils.addDays(new Date(), -30);
		for (Object[] entry : new Object[][] { { one, "recent", new Date() }, { one, "old", old }, { two, "other", new Date() } }) {
			MailHandlerLog log = dao.newEntity();
			log.setMailHandlerContext((AutoReplyParams) entry[0]);
			log.setEmailSubject((String) entry[1]);
			log.setProcessedDate((Date) entry[2]);
			dao.update(log);
		}
		// The page lists entries of the given context only, and of them only the recent one.
		String page = run("action jetiMailHandlerLog mailHandlerContextId=" + one.getID());
		assertContains(page, "<td>recent</td>");
		assertFalse(page, page.contains("<td>old</td>"));
		// purgePage deletes exactly the entries shown. The old entry of the same context and the
		// other context's entry stay.
		run("action jetiMailHandlerLog!purgePage mailHandlerContextId=" + one.getID());
		assertEquals(2, dao.findAll().length);
		assertEquals(0, dao.filter("EMAIL_SUBJECT = ?", "recent").length);
		// purgeAll then empties the table, including the old entry and, by the count, the other
		// context's entry.
		assertEquals("result: redirect:/secure/admin/jeti/jetiMailHandlerLog.jspa?mailHandlerContextId=" + one.getID(),
				run("action jetiMailHandlerLog!purgeAll mailHandlerContextId=" + one.getID()));
		assertEquals(0, dao.findAll().length);
	}

	@Test
	public void fieldRulesSavedAreTestedOnASampleBody() {
		assertEquals("result: redirect:/secure/admin/jeti/jetiFields.jspa", run("action jetiEditFieldContext!save projectId=10000 description=Bugs"));
		// The three rules set priority from capture group 1, summary to a fixed value, and
		// description through a broken pattern.
		String save = "action jetiConfigureFields!save fieldContextId=1 goal=SET emailField=BODY field=";
		assertEquals("result: redirect:/secure/admin/jeti/jetiConfigureFields.jspa?fieldContextId=1",
				run(save + "priority regex=Priority:\\s*(\\w%2B) valueType=captureGroup captureGroup=1"));
		run(save + "summary regex=urgent valueType=manual value=Hurry");
		// A lone "(" does not compile. The rule is still stored, since the test page lists it with
		// a syntax error.
		run(save + "description regex=( valueType=manual value=x");
		// The sample body "Priority: Major" (space URL-encoded) matches only the priority rule.
		String test = run("action jetiConfigureFields!test fieldContextId=1 expressionTest=Priority:%20Major");
		assertContains(test, "<td>Priority</td><td>Priority:\\s*(\\w+)</td><td>Major</td>", "<td>Summary</td><td>urgent</td><td>Not matching</td>",
				"<td>Description</td><td>(</td><td>Regexp Syntax Error:");
	}

	@Test
	public void attachmentFiltersOfTheConsoleKeepAttachmentsOutOfIncomingMail() throws Exception {
		File logo = File.createTempFile("logo", ".png");
		logo.deleteOnExit();
		FileUtils.writeStringToFile(logo, "logo bytes", "UTF-8");
		// The upload stores the file's MD5 digest under its name, as the page checked below shows.
		assertEquals("result: redirect:/secure/admin/jeti/md5patterns.jspa", run("action md5patterns!upload file:fileToHash=" + logo.getPath()));
		// %5C encodes a backslash, giving the name pattern .*\.gif.
		run("action md5patterns!addBlacklist desc=images pattern=.*%5C.gif");
		assertContains(run("action md5patterns"), "<td>" + logo.getName() + "</td><td>" + org.apache.commons.codec.digest.DigestUtils.md5Hex("logo bytes") + "</td>",
				"<td>images</td><td>.*\\.gif</td>");
		File mail = File.createTempFile("attachments", ".eml");
		mail.deleteOnExit();
		StringBuilder eml = new StringBuilder("From: Fred Smith <fred@company.example>\nTo: jira@company.example\nSubject: Screenshots\nMIME-Version: 1.0\n"
				+ "Content-Type: multipart/mixed; boundary=\"B\"\n\n--B\nContent-Type: text/plain\n\nSee attached.\n");
		// Three attachments: one whose bytes match the uploaded digest, one whose name matches the
		// pattern, and one matching neither.
		for (String[] part : new String[][] { { "logo.png", "logo bytes" }, { "photo.gif", "gif bytes" }, { "notes.txt", "notes" } }) {
			eml.append("--B\nContent-Type: application/octet-stream\nContent-Disposition: attachment; filename=\"" + part[0] + "\"\n\n" + part[1] + "\n");
		}
		FileUtils.writeStringToFile(mail, eml.append("--B--\n").toString(), "UTF-8");
		// Runs the mail file through the plugin's mail handler with these handler parameters.
		String handle = "mail emailThisIssueMailHandler " + mail.getPath() + " project=TEST issuetype=1 reporterusername=admin";
		String out = run(handle);
		// Only the text file passes both filters.
		assertContains(out, "attached notes.txt");
		assertFalse(out, out.contains("logo.png") || out.contains("photo.gif"));
		// After attachmentSize is set to 0, the digest no longer keeps logo.png out, while the
		// name pattern still drops photo.gif.
		run("action md5patterns!saveSize attachmentSize=0");
		out = run(handle);
		assertContains(out, "attached logo.png", "attached notes.txt");
		assertFalse(out, out.contains("photo.gif"));
	}

	@Test
	public void withoutLicenceOrAdministratorOrARequiredFieldNothingIsSaved() throws Exception {
		// Each line is one saving or listing action covering schemes, rules, contexts, the log,
		// fields and both kinds of attachment filter.
		String[] actions = { "jetiNotifications!add notificationName=N", "jetiEditNotification!save notificationId=1 notificationName=N",
				"jetiNotificationEvents!add notificationTemplateId=1 eventNotificationType=issueEvent eventTypeId=1",
				"jetiEditNotificationEvent!save notificationEventId=1 eventTypeIds=1", "jetiAutoReply",
				"jetiEditMailHandlerContext!save processingStrategy=CREATE userRecipientsHandling=EMAIL sdCommentVisibility=DEFAULT",
				"jetiMailHandlerLog!purgeAll", "jetiFields", "jetiEditFieldContext!save description=D",
				"jetiConfigureFields!save fieldContextId=1 goal=SET field=summary regex=x", "md5patterns!add desc=D pattern=P",
				"md5patterns!addBlacklist desc=D pattern=P" };
		// Without a licence every action is expected to redirect to the licence page.
		Host unlicensed = Host.boot(null);
		Commands c = new Commands(unlicensed);
		c.run("as admin");
		for (String action : actions) {
			assertEquals(action, "result: redirect:/secure/admin/jeti/jetiLicense.jspa", c.run("action " + action));
		}
		assertNothingSaved(unlicensed);
		// Reboots a licensed host, replacing host and commands, so the same actions can be
		// repeated as a non-administrator.
		boot();
		run("as fred");
		for (String action : actions) {
			// For a non-administrator each action gives an error result stating the administrator
			// requirement.
			assertContains(run("action " + action), "result: error\n", "You must be a Jira administrator");
		}
		assertNothingSaved(host);
		run("as admin");
		// Creates field context 1, so the save below can fail only on its missing regex.
		run("action jetiEditFieldContext!save projectId=10000");
		// A rule without a regex stays on the form with a message, and no field row is written.
		assertContains(run("action jetiConfigureFields!save fieldContextId=1 goal=SET field=summary value=x"), "result: success6",
				"Regular Expression is required");
		assertEquals(0, host.getComponent(FieldDao.class).findAll().length);
	}

	/**
	 * Checks the tables of schemes, mail handler contexts, digest patterns and name filters.
	 */
	private static void assertNothingSaved(Host h) {
		assertEquals(0, h.getComponent(NotificationTemplateDao.class).findAll().length);
		assertEquals(0, h.getComponent(AutoReplyParamsDao.class).findAll().length);
		assertEquals(0, h.getComponent(MD5PatternDao.class).findAll().length);
		assertEquals(0, h.getComponent(AttachmentNameFilterDao.class).findAll().length);
	}
}
