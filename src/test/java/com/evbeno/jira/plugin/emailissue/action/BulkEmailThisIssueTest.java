/*
 * Drives the three-step bulk e-mail wizard through one Commands session and reads back each step's
 * page and the outbox. The first test selects two issues, composes, confirms and executes, then
 * expects one mail per issue. The second narrows the issues a user may e-mail with the global JQL
 * filter and expects empty steps to be refused. The third boots without PaidLicence and expects
 * every step to redirect to the search. The wizard keeps its state between commands of a session,
 * so the steps only work in this order, starting from START.
 */
package com.evbeno.jira.plugin.emailissue.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;

import host.Commands;
import host.Host;

import org.junit.Test;

/** The bulk e-mail wizard (webwork1 alias BulkEmailThisIssue), step by step in one session. */
public class BulkEmailThisIssueTest {

	/**
	 * Starts the wizard afresh (reset=true) over the search project = TEST, whose "=" is
	 * URL-encoded as %3D.
	 */
	private static final String START = "action BulkEmailThisIssue!default reset=true jqlQuery=project%3DTEST";

	@Test
	public void composeThenExecuteSendsOneMailPerSelectedIssue() throws Exception {
		// PaidLicence makes the host licensed. Each step below relies on what the previous command
		// left in the session.
		Commands c = new Commands(Host.boot(null, new PaidLicence()));
		c.run("as admin");
		String out = c.run(START);
		// The result line and the step heading identify the selection page. 10100 and 10101 are
		// issue ids offered as check boxes.
		assertTrue(out, out.startsWith("result: input6\n") && out.contains("Step 1 of 3"));
		assertTrue(out, out.contains("name=\"bulkedit_10100\"") && out.contains("name=\"bulkedit_10101\""));
		// Ticking both boxes moves the wizard to step 2, which lists the chosen issues.
		out = c.run("action BulkEmailThisIssue!compose bulkedit_10100=on bulkedit_10101=on");
		assertTrue(out, out.contains("Step 2 of 3") && out.contains("<td>TEST-2</td>"));
		// Recipient, subject and body are entered once for all selected issues. The outbox checks
		// show the subject text added after each issue's key and summary.
		out = c.run("action BulkEmailThisIssue!confirmation emailIssueTo=fred emailIssueSubject=Release emailIssueBody=Done.");
		assertTrue(out, out.contains("Step 3 of 3") && out.contains("each of the 2 issues"));
		// The action without a command name performs the send and returns to the issue navigator.
		assertEquals("result: redirect:IssueNavigator.jspa", c.run("action BulkEmailThisIssue"));
		String outbox = c.run("outbox");
		assertTrue(outbox, outbox.contains("subject: (TEST-1) Login page fails Release"));
		assertTrue(outbox, outbox.contains("subject: (TEST-2) Write the release notes Release"));
		// Splitting on the recipient's address and subtracting one counts how often it occurs: two
		// mails reached the same recipient.
		assertEquals(2, outbox.split("to: fred@company.example").length - 1);
		// the wizard's bean is gone: a new start is needed
		assertTrue(c.run("action BulkEmailThisIssue!default").contains("There is no search whose issues could be e-mailed."));
	}

	@Test
	public void issuesTheUserMayNotEmailAreLeftOutAndEmptyStepsAreRefused() throws Exception {
		Host host = Host.boot(null, new PaidLicence());
		ConfigurationManager settings = host.getComponent(ConfigurationManager.class);
		Configuration global = settings.getGlobalConfiguration();
		// Only TEST-2 passes the filter, so the non-administrator is offered only its check box.
		global.setJQLFilter("key = TEST-2");
		settings.updateGlobalConfiguration(global);
		Commands c = new Commands(host);
		c.run("as fred");
		String out = c.run(START);
		// The page lists 10101 only; the id left out by the filter does not appear.
		assertTrue(out, out.contains("bulkedit_10101") && !out.contains("bulkedit_10100"));
		// Selecting only the issue the filter excludes leaves no valid selection, so the wizard
		// stays on step 1.
		out = c.run("action BulkEmailThisIssue!compose bulkedit_10100=on");
		assertTrue(out, out.contains("Select at least one issue.") && out.contains("Step 1 of 3"));
		c.run("action BulkEmailThisIssue!compose bulkedit_10101=on");
		// A subject without any recipient is refused. The expected message is read through
		// I18nHelper rather than written out in the test.
		out = c.run("action BulkEmailThisIssue!confirmation emailIssueSubject=Hi");
		assertTrue(out, out.contains(host.getComponent(com.atlassian.jira.util.I18nHelper.class).getText("issuemail.error.no.recipients")));
		assertTrue(out, out.contains("Step 2 of 3"));
		// Neither refused step queued any mail.
		assertEquals("outbox empty", c.run("outbox"));
	}

	@Test
	public void withoutLicenceEveryStepGoesBackToTheSearch() throws Exception {
		// Booted without PaidLicence, unlike the tests above.
		Commands c = new Commands(Host.boot(null));
		c.run("as admin");
		assertEquals("result: redirect:IssueNavigator.jspa", c.run(START));
		assertEquals("result: redirect:IssueNavigator.jspa", c.run("action BulkEmailThisIssue!compose bulkedit_10100=on"));
		assertEquals("result: redirect:IssueNavigator.jspa", c.run("action BulkEmailThisIssue"));
		// Checks that no mail line carries a subject.
		assertFalse(c.run("outbox").contains("subject:"));
	}
}
