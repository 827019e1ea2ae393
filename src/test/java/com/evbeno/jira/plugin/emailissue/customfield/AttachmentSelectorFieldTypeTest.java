package com.evbeno.jira.plugin.emailissue.customfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Commands;
import host.Host;

import org.junit.Test;

/** The attachment-selector custom field type on the seeded field "Attachments to send". */
public class AttachmentSelectorFieldTypeTest {

	@Test
	public void valueIsTheChosenAttachmentsOfTheIssue() throws Exception {
		Commands commands = new Commands(Host.boot(null));
		commands.run("as fred");
		String out = commands.run("field attachment-selector TEST-1");
		assertTrue(out, out.startsWith("customfield_10300 on TEST-1:\nview: \nedit:\n"));
		assertTrue(out, out.contains("value=\"10400\" /> screenshot.png") && out.contains("value=\"10401\" /> server.log"));
		// an id of no attachment is dropped
		out = commands.run("field attachment-selector TEST-1 10401,99999");
		assertTrue(out, out.startsWith("customfield_10300 on TEST-1: server.log\nview: server.log\n"));
		assertTrue(out, out.contains("value=\"10401\" checked/> server.log") && out.contains("value=\"10400\" /> screenshot.png"));
		// the value belongs to that issue alone
		assertEquals("customfield_10300 on TEST-2:\nview: \nedit:\n", commands.run("field attachment-selector TEST-2"));
	}
}
