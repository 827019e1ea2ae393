/*
 * Runs the workflow post-function on a transition of TEST-1 through the host's "transition"
 * command and checks how many mails it queues. Arguments are key=value words, with "+" standing
 * for a space. "view" and "edit" render the stored arguments instead of running the function.
 * Without a PaidLicence, or when the JQL filter fails or does not match the issue, no mail is
 * queued.
 */
package com.evbeno.jira.plugin.emailissue.workflow;

import static org.junit.Assert.assertTrue;

import com.evbeno.jira.plugin.emailissue.PaidLicence;

import host.Commands;
import host.Host;

import org.junit.Test;

/** The workflow post-function, set up through its factory's form and run on a transition. */
public class EmailThisIssuePostFunctionTest {

	/**
	 * The objects passed in go straight to Host.boot; with none, the host boots without a
	 * PaidLicence, and fred is the acting user either way.
	 */
	private Commands boot(Object... handedIn) throws Exception {
		Commands commands = new Commands(Host.boot(null, handedIn));
		commands.run("as fred");
		return commands;
	}

	@Test
	public void transitionMailsTheFunctionsRecipients() throws Exception {
		String out = boot(new PaidLicence()).run("transition TEST-1 recipients=o:assignee emailIssueCc=ops@example.com emailIssueSubject=Moved+on emailIssueBody=Now+open");
		assertTrue(out, out.startsWith("transition of TEST-1: 1 mail(s) queued"));
		assertTrue(out, out.contains("Moved on\n") && out.contains("mary@company.example") && out.contains("ops@example.com"));
		assertTrue(out, out.contains("Now open"));
	}

	@Test
	public void withJqlFilterMailsOnlyWhenTheIssueMatches() throws Exception {
		Commands commands = boot(new PaidLicence());
		// TEST-1 is Open, so the Resolved filter queues nothing and the Open filter queues one
		// mail.
		assertTrue(commands.run("transition TEST-1 recipients=o:assignee filter=status=Resolved").contains(": 0 mail(s) queued"));
		assertTrue(commands.run("transition TEST-1 recipients=o:assignee filter=status=Open").contains(": 1 mail(s) queued"));
		String out = commands.run("transition TEST-1 recipients=o:assignee filter=status=");
		// An empty filter value is reported as filter errors, and the transition sends nothing.
		assertTrue(out, out.startsWith("filter errors: [") && out.contains(": 0 mail(s) queued"));
	}

	@Test
	public void viewsShowTheStoredArgumentsAndWithoutLicenceNothingIsSent() throws Exception {
		Commands commands = boot();
		String view = commands.run("transition view recipients=r:10001 emailIssueTo=ops@example.com emailIssueSubject=Hi filter=project=TEST");
		// "r:10001" is shown by name as r:Developers after the To address, and "not valid" marks
		// the missing licence.
		assertTrue(view, view.contains("not valid") && view.contains("to <b>ops@example.com,r:Developers</b>") && view.contains("<code>project=TEST</code>"));
		String edit = commands.run("transition edit recipients=r:10001 emailIssueSubject=Hi");
		// The edit form preselects the stored recipient and fills in the stored subject.
		assertTrue(edit, edit.contains("<option value=\"r:10001\" selected=\"selected\">") && edit.contains("name=\"emailIssueSubject\" value=\"Hi\""));
		assertTrue(commands.run("transition TEST-1 recipients=o:assignee").contains(": 0 mail(s) queued"));
	}
}
