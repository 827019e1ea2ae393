/*
 * Asks the host's "show" command whether each web item is shown or hidden. The answer depends on
 * whether a PaidLicence is handed to Host.boot, the global Configuration, the acting user, and the
 * Jira version written in the seed file. Settings are edited on the fetched Configuration and
 * written back through updateGlobalConfiguration before the next show. The version test boots from
 * an edited copy of the seed resource, since Host.boot takes a seed file path as its first
 * argument.
 */
package com.evbeno.jira.plugin.emailissue.operation;

import static org.junit.Assert.assertEquals;

import com.evbeno.jira.plugin.emailissue.PaidLicence;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;

import host.Commands;
import host.Host;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** The web-items' conditions and the legacy issue operation, through the host's "show". */
public class WebConditionsTest {

	@Test
	public void everyItemIsHiddenWithoutLicence() throws Exception {
		Commands c = new Commands(Host.boot(null));
		c.run("as admin");
		assertEquals("email-issue: hidden", c.run("show email-issue TEST-1"));
		assertEquals("bulk-email-issues: hidden", c.run("show bulk-email-issues"));
		assertEquals("email-issue-log: hidden", c.run("show email-issue-log TEST-1"));
	}

	@Test
	public void licenceShowsItemsAndSettingsNarrowThem() throws Exception {
		Host host = Host.boot(null, new PaidLicence());
		Commands c = new Commands(host);
		c.run("as fred");
		assertEquals("email-issue: shown", c.run("show email-issue TEST-1"));
		assertEquals("bulk-email-issues: shown", c.run("show bulk-email-issues"));
		// Under the seed's version 7.13.0 the legacy bulk item stays hidden even with a licence;
		// the last test shows it under 5.2.1.
		assertEquals("bulk-email-issues-legacy: hidden", c.run("show bulk-email-issues-legacy"));
		ConfigurationManager settings = host.getComponent(ConfigurationManager.class);
		Configuration global = settings.getGlobalConfiguration();
		// Limiting use to jira-administrators hides the e-mail item from fred, and
		// setDisableBulk(1) hides the bulk item, while the log item stays shown.
		global.setPermissionGroups("jira-administrators");
		global.setDisableBulk(1);
		settings.updateGlobalConfiguration(global);
		assertEquals("email-issue: hidden", c.run("show email-issue TEST-1"));
		assertEquals("bulk-email-issues: hidden", c.run("show bulk-email-issues"));
		assertEquals("email-issue-log: shown", c.run("show email-issue-log TEST-1"));
		c.run("as admin");
		// Under the same settings admin is shown the item again, so the group limit is decided per
		// user.
		assertEquals("email-issue: shown", c.run("show email-issue TEST-1"));
	}

	@Test
	public void legacyItemsShowBeforeJira6() throws Exception {
		InputStream in = getClass().getClassLoader().getResourceAsStream("seed.txt");
		// The replace changes the version only if seed.txt holds exactly "value=7.13.0"; otherwise
		// the host boots unchanged and the legacy assertions fail.
		String seed = IOUtils.toString(in, StandardCharsets.UTF_8).replace("value=7.13.0", "value=5.2.1");
		in.close();
		// Written to a temp file because Host.boot reads the seed from a path; deleteOnExit
		// removes it when the JVM ends.
		File file = File.createTempFile("seed", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), seed.getBytes(StandardCharsets.UTF_8));
		Commands c = new Commands(Host.boot(file.getPath(), new PaidLicence()));
		c.run("as mary");
		assertEquals("bulk-email-issues-legacy: shown", c.run("show bulk-email-issues-legacy"));
		// id=10100 is TEST-1's issue id, the same id the REST tests use in /comment/10100.
		assertEquals("email-issue-operation: shown\n<a id=\"email-issue-operation\" "
				+ "href=\"/secure/com.evbeno.jira.plugin.emailissue.action.EmailThisIssue!default.jspa?id=10100\">E-mail</a>",
				c.run("show email-issue-operation TEST-1"));
	}
}
