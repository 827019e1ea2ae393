/*
 * Drives the e-mail, comment, JQL-validation and service-desk resources through the host's "rest"
 * command, whose output is the status code and then, after a newline, any body. Sends are checked
 * twice: in the text of the "outbox" command and in the AuditLogDao entries. Each test boots a
 * fresh host without a PaidLicence and acts as fred, so the outbox and the audit log start empty.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.util.UserManager;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;

import host.Commands;
import host.Host;

import org.junit.Before;
import org.junit.Test;

/** POST /email, GET /comment, GET /validate/jql and GET /servicedesk as the rest module calls them. */
public class EmailAndLookupResourcesTest {

	private Host host;
	private Commands commands;

	@Before
	public void boot() throws Exception {
		host = Host.boot(null);
		commands = new Commands(host);
		commands.run("as fred");
	}

	@Test
	public void postedEmailIsRenderedQueuedAndLogged() {
		String out = commands.run("rest POST /email {\"issue\":\"TEST-1\",\"to\":[\"mary\"],\"cc\":[\"someone@example.com\"],"
				+ "\"emailSubject\":\"Hello\",\"emailBody\":\"See this issue.\",\"emailOptions\":{\"addComments\":true}}");
		assertEquals("200", out);
		String outbox = commands.run("outbox");
		assertTrue(outbox, outbox.contains("to: mary@company.example\ncc: someone@example.com"));
		assertTrue(outbox, outbox.contains("subject: (TEST-1) Login page fails Hello"));
		// The body is wrapped in a paragraph, and the default template adds text from TEST-1 ("The
		// login page answers 500.").
		assertTrue(outbox, outbox.contains("<p>See this issue.</p>") && outbox.contains("The login page answers 500."));
		AuditLogEntry[] log = host.getComponent(AuditLogDao.class).findAll();
		assertEquals(1, log.length);
		assertEquals("TEST-1", log[0].getIssueKey());
		// Only the "to" address is logged here; the cc address is not part of this value.
		assertEquals("mary@company.example", log[0].getRecipients());
		assertEquals("fred", log[0].getSenderKey());
		assertTrue(log[0].isAddComments()); // the options object of the JSON body
	}

	@Test
	public void unknownIssueIsAnErrorAndSendsNothing() {
		// An unknown key gives status 500 with this message, and neither the outbox nor the audit
		// log changes.
		assertEquals("500\nIssue not found for id or key: TEST-9", commands.run("rest POST /email {\"issue\":\"TEST-9\",\"to\":[\"mary\"]}"));
		assertEquals("outbox empty", commands.run("outbox"));
		assertEquals(0, host.getComponent(AuditLogDao.class).findAll().length);
	}

	@Test
	public void templateIsChosenByNameAndAnUnknownNameKeepsTheDefault() {
		TemplateDao templates = host.getComponent(TemplateDao.class);
		Template t = templates.create();
		t.setName("Short");
		// $!mailBody is a Velocity quiet reference, so it renders the body, or nothing when that
		// value is null.
		t.setHtml("Short note: $!mailBody");
		templates.update(t);
		commands.run("rest POST /email {\"issue\":\"TEST-1\",\"to\":[\"mary\"],\"emailBody\":\"One\",\"emailTemplate\":\"Short\"}");
		String outbox = commands.run("outbox");
		assertTrue(outbox, outbox.contains("Short note: <p>One</p>"));
		// The named template replaces the default one entirely, so the issue text the default
		// would add is absent.
		assertFalse(outbox, outbox.contains("The login page answers 500."));
		// An unknown template name is no error; the default template is used, as the next outbox
		// shows.
		assertEquals("200", commands.run("rest POST /email {\"issue\":\"TEST-1\",\"to\":[\"mary\"],\"emailBody\":\"Two\",\"emailTemplate\":\"Nope\"}"));
		outbox = commands.run("outbox");
		assertTrue(outbox, outbox.contains("<p>Two</p>") && outbox.contains("The login page answers 500."));
	}

	@Test
	public void jqlIsValidatedAsTheUser() {
		// The query decodes to "project = TEST AND key in (TEST-1)"; a valid query answers with
		// the bare body true.
		assertEquals("200\ntrue", commands.run("rest GET /validate/jql?jql=project%20%3D%20TEST%20AND%20key%20in%20(TEST-1)"));
		String out = commands.run("rest GET /validate/jql?jql=projekt%20%3D%20TEST");
		// A bad field name still answers 200, with a list of errors that quotes 'projekt'.
		assertTrue(out, out.startsWith("200\n[") && out.contains("'projekt'"));
	}

	@Test
	public void commentSourceOnlyForWhoMaySeeIt() {
		Issue issue = host.getComponent(IssueManager.class).getIssueObject("TEST-1");
		// A comment on TEST-1 limited to the jira-administrators group; its id comes from
		// CommentManager rather than a fixed number.
		Long id = host.getComponent(CommentManager.class).create(issue, host.getComponent(UserManager.class).getUserByName("admin"),
				"For administrators only.", "jira-administrators", null, false).getId();
		// 10200 is mary's comment on TEST-1 (issue id 10100), which fred may read.
		assertTrue(commands.run("rest GET /comment/10100/10200").startsWith("200\n{\"id\":10200,\"body\":\"I can reproduce it.\",\"authorKey\":\"mary\""));
		assertEquals("404", commands.run("rest GET /comment/10100/" + id));
		commands.run("as admin");
		assertTrue(commands.run("rest GET /comment/10100/" + id).contains("\"body\":\"For administrators only.\""));
		commands.run("as carol");
		// carol gets 404 even for the comment fred could read.
		assertEquals("404", commands.run("rest GET /comment/10100/10200"));
	}

	@Test
	public void requestTypesOfTheDeskPortalForTheIssueTypeOnlyForLoggedInUser() {
		assertEquals("200\n[{\"key\":\"sd/gethelp\",\"name\":\"Get help\"},{\"key\":\"sd/newhardware\",\"name\":\"Request new hardware\"}]",
				commands.run("rest GET /servicedesk/requesttypes/10001/3"));
		// Only the pair 10001/3 yields request types; changing either number gives an empty list,
		// still with status 200.
		assertEquals("200\n[]", commands.run("rest GET /servicedesk/requesttypes/10001/1"));
		assertEquals("200\n[]", commands.run("rest GET /servicedesk/requesttypes/10000/3"));
		commands.run("as nobody");
		// With no logged-in user the answer is 500, not an empty list.
		assertEquals("500", commands.run("rest GET /servicedesk/requesttypes/10000/1"));
	}
}
