/*
 * Seeds the audit log with three entries and checks which issue keys the plug-in's JQL functions
 * return through the host's "jql" command, which prints the matching keys or "no issues". TEST-1
 * gets one incoming issue e-mail from fred. TEST-2 gets an incoming comment from mary and one
 * outgoing e-mail whose seventh argument is fred's address and whose "EVENT" argument is what
 * "source=" matches. Every test starts from the fresh host booted in boot().
 */
package com.evbeno.jira.plugin.emailissue.jql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry.EmailType;

import host.Commands;
import host.Host;

import org.junit.Before;
import org.junit.Test;

/** The JQL functions of the descriptor, run by the host's JQL search over what the audit log holds. */
public class JqlFunctionsTest {

	private Commands commands;

	@Before
	public void boot() throws Exception {
		Host host = Host.boot(null);
		commands = new Commands(host);
		commands.run("as admin");
		AuditLogDao log = host.getComponent(AuditLogDao.class);
		IssueManager issues = host.getComponent(IssueManager.class);
		Issue one = issues.getIssueObject("TEST-1");
		Issue two = issues.getIssueObject("TEST-2");
		// The arguments are positional; the assertions match on the issue, the subject, the first
		// address and the closing EmailType, which decides whether the created, commented or sent
		// function sees the entry.
		log.create(null, one, "Login fails", "body", "fred@example.com", "Fred", null, null, null, "text", false, false, false, null, null, null, false, EmailType.INCOMING_ISSUE);
		log.create(null, two, "Re: notes", "body", "mary@example.com", "Mary", null, null, null, "text", false, false, false, null, null, null, false, EmailType.INCOMING_COMMENT);
		log.create(null, two, "Notes", "body", "jira@company.example", "Jira", "fred@example.com", "mary@example.com", null, "html", false, false, false, null, null, "EVENT", false, EmailType.OUTGOING);
	}

	@Test
	public void eachFunctionFindsTheIssuesTheAuditLogNames() {
		assertEquals("TEST-1", commands.run("jql issuesCreatedByEmail"));
		assertEquals("TEST-2", commands.run("jql issuesCommentedByEmail"));
		assertEquals("TEST-2", commands.run("jql issuesSentInEmail"));
		// The second clause names an address no entry has, so only TEST-1 from the first clause
		// remains.
		assertEquals("TEST-1", commands.run("jql issue in issuesCreatedByEmail() OR issue in issuesCommentedByEmail(\"nobody@example.com\")"));
	}

	@Test
	public void argumentsNarrowTheEntries() {
		assertEquals("TEST-1", commands.run("jql issuesCreatedByEmail fred@example.com"));
		assertEquals("no issues", commands.run("jql issuesCreatedByEmail mary@example.com"));
		// The empty strings leave the address and end-date positions open, "-1d" starts the window
		// a day back so entries written now count, and "Login" matches the subject "Login fails".
		assertEquals("TEST-1", commands.run("jql issuesCreatedByEmail \"\" -1d \"\" Login"));
		// A window that ended years ago leaves out the entries written during this run.
		assertEquals("no issues", commands.run("jql issuesCreatedByEmail \"\" 01/01/2000 01/01/2001"));
		assertEquals("TEST-2", commands.run("jql issuesSentInEmail fred@example.com"));
		// Both comma-separated pairs fit the outgoing entry: its fred address and its "EVENT"
		// source.
		assertEquals("TEST-2", commands.run("jql issuesSentInEmail to=fred,source=EVENT"));
		assertEquals("no issues", commands.run("jql issuesSentInEmail source=WORKFLOW"));
	}

	@Test
	public void badArgumentsAreRefusedWithTheUsage() {
		// Both faulty arguments are reported together with the usage text, so checking goes on
		// past the first error.
		String out = commands.run("jql issuesCreatedByEmail not-an-address yesterday");
		assertTrue(out, out.contains("must be a valid email address") && out.contains("must be a date") && out.contains("The usage is"));
	}
}
