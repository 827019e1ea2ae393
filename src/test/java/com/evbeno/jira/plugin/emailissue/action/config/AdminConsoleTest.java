/*
 * Drives the plug-in's admin console as an administrator through the host's command shell and
 * checks two things: what each screen action returns (redirect, result name or rendered HTML) and
 * what it writes to the stored entities. Most tests share one licensed host that is booted fresh
 * before each test. They save data through one action, read it back through the matching DAO or
 * manager, and then render the list or edit screen to see the saved values. The last three tests
 * cover the guards: an unlicensed host, a non-administrator user and required fields left empty.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.action.EditorType;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponseDao;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.Key;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.template.MailTemplateManager;

import host.Commands;
import host.Host;

import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.Test;

/** The admin console's screens (settings, defaults, templates, contexts, responses, audit log, licence) as the descriptor's webwork1 actions. */
public class AdminConsoleTest {

	/**
	 * Every admin action tried on an unlicensed host must return exactly this redirect to the
	 * licence screen.
	 */
	private static final String TO_LICENSE = "result: redirect:/secure/admin/jeti/jetiLicense.jspa";

	/**
	 * Booted anew for each test, so nothing saved in one test is seen by another.
	 */
	private Host host;
	/**
	 * Holds the logged-in user between calls, so the "as admin" in boot applies to every later run
	 * call.
	 */
	private Commands commands;

	@Before
	public void boot() throws Exception {
		// The PaidLicence handed in makes the host licensed; without it every admin screen
		// redirects, as the licence test shows.
		host = Host.boot(null, new PaidLicence());
		commands = new Commands(host);
		commands.run("as admin");
	}

	private String run(String line) {
		return commands.run(line);
	}

	/**
	 * Checks each part separately and puts the whole output in the failure message, so a missing
	 * fragment shows the page it was missing from.
	 */
	private static void assertContains(String out, String... parts) {
		for (String part : parts) {
			assertTrue(part + " in:\n" + out, out.contains(part));
		}
	}

	private Issue issue(String key) {
		return host.getComponent(IssueManager.class).getIssueObject(key);
	}

	/**
	 * Saves a template through the editor action rather than the DAO, then looks it up by name,
	 * because the action's redirect does not return the new ID. The body parameter is URL-encoded;
	 * the assertion in the edit test shows it is stored as "<b>$issue.key". Fails the test if no
	 * template has that name.
	 */
	private Template saveTemplate(String name) {
		run("action jetiEditTemplate!save jetiTemplateName=" + name + " jetiTemplateSubject=Hi jetiTemplateHtml=%26lt%3Bb%26gt%3B$issue.key theme=DEFAULT");
		for (Template t : host.getComponent(TemplateDao.class).findAll()) {
			if (name.equals(t.getName())) return t;
		}
		throw new AssertionError("no template " + name);
	}

	@Test
	public void globalSettingsAreSavedAndReadBack() {
		assertEquals("result: redirect:/secure/admin/jeti/jetiConfiguration!default.jspa", run("action jetiConfiguration!saveConfiguration"
				+ " addComments=true emailFormat=text recipients=o:reporter,r:10001 permissionGroups=jira-users"
				+ " editorType=RICHTEXT attachmentPolicy=NONE emailLogDisplay=ALWAYS jqltext=project%20%3D%20TEST"));
		Configuration saved = host.getComponent(ConfigurationManager.class).getGlobalConfiguration();
		assertEquals(1, saved.getAddComments());
		assertEquals(0, saved.getAddToWatchers());
		assertEquals("text", saved.getEmailFormat());
		assertEquals("o:reporter,r:10001", saved.getRecipients());
		assertEquals("jira-users", saved.getPermissionGroups());
		assertEquals(EditorType.RICHTEXT, saved.getEditorType());
		assertEquals(Configuration.AttachmentPolicy.MANUAL_IMPLICIT, saved.getAttachmentPolicy());
		assertEquals(Configuration.EmailLogDisplayOption.ALWAYS, saved.getEmailLogDisplay());
		assertEquals("project = TEST", saved.getJQLFilter());
		// Re-renders the settings form to show that the saved values come back selected; the
		// stored recipient "r:10001" is shown by its label "Developers".
		assertContains(run("action jetiConfiguration!default"), "<option value=\"r:10001\" selected=\"selected\">Developers</option>",
				"name=\"addComments\" value=\"true\" checked", "<option value=\"text\" selected=\"selected\">",
				"<option value=\"jira-users\" selected=\"selected\">", "project = TEST</textarea>");
	}

	@Test
	public void defaultsRowOfAProjectAppliesToItsIssuesUntilDeleted() {
		ConfigurationManager manager = host.getComponent(ConfigurationManager.class);
		// Saves a defaults row for project 10000 only; it then wins over the global configuration
		// when an issue of that project is resolved.
		assertEquals("result: redirect:/secure/admin/jeti/jetiDefaults.jspa",
				run("action jetiEditDefaults!save projectId=10000 emailIssueTo=boss@example.com mailAsMe=true fromAddresses=desk@example.com"));
		Configuration row = manager.resolveConfiguration(issue("TEST-1"));
		assertEquals(Long.valueOf(10000), row.getProjectId());
		assertEquals("boss@example.com", row.getEmailIssueTo());
		assertEquals(1, row.getMailAsMe());
		assertContains(run("action jetiDefaults"), "<td>Test Project</td>", "boss@example.com", "desk@example.com",
				"jetiDefaults!delete.jspa?configurationId=" + row.getID());
		assertContains(run("action jetiEditDefaults!default defaultsId=" + row.getID()),
				"<option value=\"10000\" selected=\"selected\">Test Project</option>", "value=\"boss@example.com\"");
		// After the delete no non-global rows are left, so resolving TEST-1 falls back to the
		// global configuration's ID.
		assertEquals("result: redirect:/secure/admin/jeti/jetiDefaults.jspa", run("action jetiDefaults!delete configurationId=" + row.getID()));
		assertTrue(manager.getAllNonGlobalConfigurations().isEmpty());
		assertEquals(manager.getGlobalConfiguration().getID(), manager.resolveConfiguration(issue("TEST-1")).getID());
	}

	@Test
	public void templateIsEditedCopiedAndDeletedUnlessAContextUsesIt() {
		TemplateDao dao = host.getComponent(TemplateDao.class);
		Template welcome = saveTemplate("Welcome");
		assertEquals("<b>$issue.key", welcome.getHtml());
		// Passing templateId turns the save into an update of that row instead of creating a
		// second template.
		assertEquals("result: redirect:/secure/admin/jeti/jetiTemplates.jspa",
				run("action jetiEditTemplate!save templateId=" + welcome.getID() + " jetiTemplateName=Hello jetiTemplateSubject=Hi"));
		assertEquals("Hello", dao.getById((long) welcome.getID()).getName());
		// The edit screen also lists the template variables available, such as $!issue.summary for
		// the summary.
		assertContains(run("action jetiEditTemplate templateId=" + welcome.getID()), "name=\"jetiTemplateName\" value=\"Hello\"",
				"<dt>summary</dt><dd><code>$!issue.summary</code></dd>");

		assertEquals("result: redirect:/secure/admin/jeti/jetiTemplates.jspa", run("action jetiTemplates!copy templateId=" + welcome.getID()));
		// The copy gets the current name prefixed with "Copy of ", which is why it is looked up by
		// "Copy of Hello" rather than "Welcome".
		Template copy = dao.filter("Copy of Hello")[0];
		assertContains(run("action jetiTemplates"), "<td>Hello</td>", "<td>Copy of Hello</td>");

		// Binds the copy to a context so that its delete below is refused with the message, while
		// the unbound original is deleted.
		run("action jetiEditContext!save projectId=10000 templateId=" + copy.getID());
		assertContains(run("action jetiTemplates!delete templateId=" + copy.getID()),
				"There are Contexts using this template, therefore the template cannot be deleted.");
		run("action jetiTemplates!delete templateId=" + welcome.getID());
		// Only the copy survives: its delete was blocked, and the original had no context.
		assertEquals(1, dao.findAll().length);
		assertEquals(copy.getID(), dao.findAll()[0].getID());
	}

	@Test
	public void savedContextsAreResolvedFromTheMostSpecific() {
		// Two templates so that each context can be told apart by the template it resolves to.
		Template bugs = saveTemplate("Bugs");
		Template any = saveTemplate("Any");
		// The first context is for project 10000 and issue type 1, the second for the whole
		// project; TEST-1 gets the narrower one and TEST-2 the project-wide one.
		assertEquals("result: redirect:/secure/admin/jeti/jetiProjects.jspa", run("action jetiEditContext!save projectId=10000 issueTypeId=1 templateId="
				+ bugs.getID() + " fromAddress=bugs@example.com cannedResponsesEnabled=true"));
		run("action jetiEditContext!save projectId=10000 templateId=" + any.getID());
		MailTemplateManager manager = host.getComponent(MailTemplateManager.class);
		Context forBug = manager.resolveContext(issue("TEST-1"));
		assertEquals(bugs.getID(), forBug.getTemplate().getID());
		assertEquals("bugs@example.com", forBug.getFromAddress());
		// Sending cannedResponsesEnabled=true is stored as the inverse flag, so
		// getDisableCannedResponses reads false.
		assertFalse(forBug.getDisableCannedResponses());
		assertEquals(any.getID(), manager.resolveContext(issue("TEST-2")).getTemplate().getID());
		assertContains(run("action jetiProjects"), "<td>Test Project</td>", "<td>Bug</td>", "<td>Bugs</td>", "<td>Any</td>");
		assertContains(run("action jetiEditContext!edit contextId=" + forBug.getID()), "value=\"bugs@example.com\"",
				"<option value=\"" + bugs.getID() + "\" selected=\"selected\">Bugs</option>");
	}

	@Test
	public void cannedResponseIsAddedEditedAndDeleted() {
		CannedResponseDao dao = host.getComponent(CannedResponseDao.class);
		// The values are form-encoded, so "Thank+you." is stored and shown as "Thank you.".
		assertEquals("result: redirect:/secure/admin/jeti/cannedResponses.jspa",
				run("action cannedResponses!add name=Thanks desc=Polite response=Thank+you. labels=support"));
		// Takes the first row, which works only because this test creates exactly one response.
		long id = dao.findAll()[0].getID();
		assertContains(run("action cannedResponses"), "<td>Thanks</td>", "<pre>Thank you.</pre>", "jetiEditResponse!edit.jspa?responseId=" + id);
		assertContains(run("action jetiEditResponse!edit responseId=" + id), "name=\"name\" value=\"Thanks\"", "name=\"labels\" value=\"support\"");
		run("action jetiEditResponse!save responseId=" + id + " name=Thanks response=Many+thanks. labels=support");
		assertEquals("Many thanks.", dao.getById(id).getResponse());
		run("action cannedResponses!delete responseId=" + id);
		assertEquals(0, dao.findAll().length);
	}

	@Test
	public void auditLogFindsRecentEmailsByText() {
		AuditLogDao dao = host.getComponent(AuditLogDao.class);
		// Three outgoing entries: two recent ones with different subjects, and a third matching
		// "Login" whose send time is moved back ten days below.
		dao.create(null, issue("TEST-1"), "Login failure", "body", "jira@company.example", "Jira", "fred@company.example", null, null, "html",
				false, false, false, null, null, "TEST", false, AuditLogEntry.EmailType.OUTGOING);
		dao.create(null, issue("TEST-2"), "Release notes", "body", "jira@company.example", "Jira", "mary@company.example", null, null, "html",
				false, false, false, null, null, "TEST", false, AuditLogEntry.EmailType.OUTGOING);
		AuditLogEntry old = dao.create(null, issue("TEST-2"), "Old Login news", "body", "jira@company.example", "Jira", "mary@company.example", null, null,
				"html", false, false, false, null, null, "TEST", false, AuditLogEntry.EmailType.OUTGOING);
		// Backdating must be saved explicitly, or the search would still see the creation time.
		old.setSendTimeStamp(DateUtils.addDays(new Date(), -10));
		old.save();
		// Without a "when" parameter the search covers fewer than ten days back, so only "Login
		// failure" matches; the row also shows TEST-1's summary.
		String found = run("action jetiAuditLog!search filter=Login");
		assertContains(found, "<td>Login failure</td>", ">TEST-1</a> Login page fails");
		assertFalse(found, found.contains("Release notes") || found.contains("Old Login news"));
		// when=-30 widens the window to thirty days, which brings back the backdated entry.
		assertContains(run("action jetiAuditLog!search filter=Login when=-30"), "<td>Old Login news</td>");
	}

	@Test
	public void testEmailOfATemplateGoesToTheLoggedInUserOnly() {
		Template test = saveTemplate("Test");
		String send = "templateId=" + test.getID() + " issueKey=TEST-1 emailFormat=html";
		// Preview renders the mail addressed to the logged-in admin and merges $issue.key, but
		// puts nothing in the outbox.
		assertContains(run("action jetiSendTestEmail!preview " + send), "result: preview", "<dt>To</dt><dd>admin@company.example</dd>", "<b>TEST-1");
		assertEquals("outbox empty", run("outbox"));
		// Send queues the same mail to the admin only and writes no audit log entry, as the last
		// assertion checks.
		assertEquals("result: redirect:/secure/admin/jeti/jetiTemplates.jspa", run("action jetiSendTestEmail!send " + send));
		assertContains(run("outbox"), "to: admin@company.example", "subject: Hi", "<b>TEST-1");
		assertEquals(0, host.getComponent(AuditLogDao.class).findAll().length);
	}

	@Test
	public void withoutLicenceOnlyTheLicencePageRendersAndItStoresTheKey() throws Exception {
		// A second host booted without a licence; the licensed host from boot stays usable for the
		// final check.
		Host unlicensed = Host.boot(null);
		Commands c = new Commands(unlicensed);
		c.run("as admin");
		// Covers list screens, edit screens and save actions alike; each must redirect to the
		// licence screen and not run.
		for (String alias : new String[] { "jetiConfiguration!default", "jetiConfiguration!saveConfiguration", "jetiDefaults",
				"jetiEditDefaults!save", "jetiTemplates", "jetiEditTemplate!save", "jetiSendTestEmail!send", "jetiConfigurePlugin",
				"jetiProjects", "jetiEditContext!save", "cannedResponses!add", "jetiEditResponse!save", "jetiAuditLog", "eventQueue" }) {
			assertEquals(alias, TO_LICENSE, c.run("action " + alias));
		}
		assertContains(c.run("action jetiLicense"), "result: success6", "There is no valid licence.");
		// An invalid key is still stored as a Key row, yet the page keeps reporting no valid
		// licence.
		assertContains(c.run("action jetiLicense!save jetiAuthPolicy=not-a-key"), "There is no valid licence.");
		Key[] keys = unlicensed.getComponent(ActiveObjects.class).find(Key.class);
		assertEquals("not-a-key", keys[0].getKey());
		// Saving an empty key removes the stored row, and the screens stay locked afterwards.
		c.run("action jetiLicense!save jetiAuthPolicy=");
		assertEquals(0, unlicensed.getComponent(ActiveObjects.class).find(Key.class).length);
		assertEquals(TO_LICENSE, c.run("action jetiTemplates"));

		// Uses run, which is the licensed host from boot, so the same page here reports a valid
		// commercial licence.
		assertContains(run("action jetiLicense"), "The licence is valid.", "<dd>COMMERCIAL</dd>", "<dd>Tests</dd>");
	}

	@Test
	public void aUserWhoIsNoAdministratorGetsTheErrorPage() {
		// Switches the shared session to a non-administrator for every later run in this test.
		run("as fred");
		for (String alias : new String[] { "jetiConfiguration!saveConfiguration", "jetiDefaults!delete", "jetiTemplates!delete",
				"jetiEditTemplate!save", "jetiProjects!delete", "jetiEditContext!save", "cannedResponses!add", "jetiAuditLog", "jetiLicense!save" }) {
			// The "\n" after "error" makes sure the result is exactly "error" and not a longer
			// result name.
			assertContains(run("action " + alias), "result: error\n", "You must be a Jira administrator");
		}
		// Shows that the refused jetiEditContext!save wrote nothing.
		assertEquals(0, host.getComponent(ContextDao.class).findAll().length);
	}

	@Test
	public void aRequiredFieldLeftEmptySavesNothing() {
		// A context with neither a template nor a notification template is refused and the form is
		// shown again.
		assertContains(run("action jetiEditContext!save projectId=10000 fromAddress=desk@example.com"), "result: success6",
				"Please select a Template and/or a Notification Template.");
		assertEquals(0, host.getComponent(ContextDao.class).findAll().length);
		// Two comma-separated addresses in the BCC field are rejected as not being a single
		// address, even though a valid template is given.
		assertContains(run("action jetiEditContext!save projectId=10000 templateId=" + saveTemplate("Any").getID() + " bccAddress=two@example.com,three@example.com"),
				"The content of BCC Address is not recognized as a single email address.");
		assertEquals(0, host.getComponent(ContextDao.class).findAll().length);
		// A defaults row needs a project, an issue type or a JQL filter; an address alone is not
		// enough.
		assertContains(run("action jetiEditDefaults!save emailIssueTo=boss@example.com"), "result: success6",
				"Project or issue type or JQL filter is mandatory.");
		assertTrue(host.getComponent(ConfigurationManager.class).getAllNonGlobalConfigurations().isEmpty());
	}
}
