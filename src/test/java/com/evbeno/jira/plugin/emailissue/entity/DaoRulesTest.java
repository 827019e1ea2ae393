/*
 * Checks rules that the DAOs add on top of ActiveObjects, using a fresh embedded database for each
 * test. First, mail handler contexts resolve from the most specific row: project plus issue type,
 * then type only, then project only, then the global row. Next, template filtering and copying.
 * Finally, deleting a parent row deletes its children.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.activeobjects.external.ActiveObjects;

import host.Host;

import org.junit.Before;
import org.junit.Test;

/** The DAO layer's rules over ActiveObjects on the host's embedded database. */
public class DaoRulesTest {

	private Host host;
	private ActiveObjects ao;

	@Before
	public void boot() throws Exception {
		host = Host.boot(null);
		ao = host.getComponent(ActiveObjects.class);
	}

	/**
	 * Creates a context row whose project and type may each be null; a null means "any".
	 */
	private AutoReplyParams mailContext(AutoReplyParamsDao dao, Long projectId, Long issueTypeId) {
		AutoReplyParams p = dao.create();
		p.setProjectId(projectId);
		p.setIssueTypeId(issueTypeId);
		dao.update(p);
		return p;
	}

	@Test
	public void mailHandlerContextFallsBackFromProjectAndTypeToGlobal() {
		AutoReplyParamsDao dao = host.getComponent(AutoReplyParamsDao.class);
		// With no rows at all, resolution returns null rather than a default.
		assertNull(dao.resolveMailHandlerContext(10000L, 1L));
		AutoReplyParams global = mailContext(dao, null, null);
		assertEquals(global.getID(), dao.resolveMailHandlerContext(10000L, 1L).getID());
		AutoReplyParams project = mailContext(dao, 10000L, null);
		assertEquals(project.getID(), dao.resolveMailHandlerContext(10000L, 1L).getID());
		// A row for type 1 alone beats the project-only row for (10000, 1).
		AutoReplyParams type = mailContext(dao, null, 1L);
		assertEquals(type.getID(), dao.resolveMailHandlerContext(10000L, 1L).getID());
		AutoReplyParams both = mailContext(dao, 10000L, 1L);
		assertEquals(both.getID(), dao.resolveMailHandlerContext(10000L, 1L).getID());
		// For (10000, 3) the type-1 rows do not match, so the project-only row is chosen.
		assertEquals(project.getID(), dao.resolveMailHandlerContext(10000L, 3L).getID());
		// Neither 20000 nor type 3 matches any specific row, so the global row is chosen.
		assertEquals(global.getID(), dao.resolveMailHandlerContext(20000L, 3L).getID());
	}

	@Test
	public void templatesFilterByNameOrLabelsAndCopy() {
		TemplateDao dao = host.getComponent(TemplateDao.class);
		// Counts existing templates first, because the host may seed some.
		int before = dao.findAll().length;
		Template invoice = dao.create();
		invoice.setName("Monthly invoice");
		invoice.setLabels("billing");
		invoice.setSubject("Pay $issue.key");
		dao.update(invoice);
		Template other = dao.create();
		other.setName("Welcome");
		other.setLabels("invitations");
		dao.update(other);

		// "inv" matches the name "Monthly invoice" and the label "invitations", so both templates
		// are found.
		assertEquals(2, dao.filter("inv").length);
		assertEquals(1, dao.filter("bill").length);
		// An empty filter returns all templates, seeded ones included.
		assertEquals(before + 2, dao.filter("").length);

		// The copy keeps the subject, is named "Copy of " plus the name, and is saved as a new
		// row.
		Template copy = dao.copy(invoice);
		assertEquals("Copy of Monthly invoice", copy.getName());
		assertEquals("Pay $issue.key", copy.getSubject());
		assertEquals(before + 3, dao.findAll().length);
	}

	@Test
	public void deletingAContextDeletesItsRulesAndASchemeItsEvents() {
		FieldContextDao contexts = host.getComponent(FieldContextDao.class);
		FieldContext ctx = contexts.create();
		FieldRule rule = ao.create(FieldRule.class);
		rule.setFieldContext(ctx);
		rule.setFieldId("summary");
		rule.save();
		// Deleting the field context must also delete its rule, leaving both tables empty.
		contexts.delete(ctx);
		assertEquals(0, ao.count(FieldRule.class));
		assertEquals(0, ao.count(FieldContext.class));

		NotificationTemplateDao schemes = host.getComponent(NotificationTemplateDao.class);
		// The first enum value is used only because the delete does not depend on the processor
		// type.
		NotificationTemplate scheme = schemes.create("Default", "", RuleProcessorType.values()[0]);
		host.getComponent(NotificationEventDao.class).create(scheme, 1L, null, false, null);
		assertEquals(1, ao.count(NotificationEvent.class));
		// Deleting the scheme removes its event rows along with it.
		schemes.delete(scheme);
		assertEquals(0, ao.count(NotificationEvent.class));
		assertEquals(0, ao.count(NotificationTemplate.class));
	}
}
