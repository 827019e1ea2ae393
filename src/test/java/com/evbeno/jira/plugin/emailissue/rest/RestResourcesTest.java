/*
 * Calls the authorisation-policy and canned-response resources through the host's "rest" command,
 * which prints the status and then the body. The policy reports "valid" false unless a PaidLicence
 * is handed to Host.boot. Canned-response text is served only once a user is logged in.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponse;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponseDao;

import host.Commands;
import host.Host;

import org.junit.Before;
import org.junit.Test;

/** The REST resources as the host's rest module calls them. */
public class RestResourcesTest {

	private Host host;
	private Commands commands;

	@Before
	public void boot() throws Exception {
		host = Host.boot(null);
		commands = new Commands(host);
	}

	@Test
	public void policyIsInvalidWithoutLicence() {
		commands.run("as admin");
		String out = commands.run("rest GET /auth/policy");
		assertTrue(out, out.startsWith("200\n"));
		// The policy answers 200 even when it is not valid; validity is carried in the body.
		assertTrue(out, out.contains("\"valid\":false"));
	}

	@Test
	public void policyIsValidWithPaidLicence() throws Exception {
		String out = new Commands(Host.boot(null, new PaidLicence())).run("rest GET /auth/policy");
		assertTrue(out, out.contains("\"valid\":true"));
	}

	@Test
	public void cannedResponseTextForLoggedInUserOnly() {
		CannedResponse r = host.getComponent(CannedResponseDao.class).create("Thanks", "", "Thank you.\nBye", "polite");
		// No "as" command has run yet, so there is no user and the answer is 500.
		assertEquals("500", commands.run("rest GET /response/" + r.getID()));
		commands.run("as fred");
		assertEquals("200\nThank you.\nBye", commands.run("rest GET /response/" + r.getID()));
		// With jeditor=true the stored newline comes back as <br />.
		assertEquals("200\nThank you.<br />Bye", commands.run("rest GET /response/" + r.getID() + "?jeditor=true"));
	}
}
