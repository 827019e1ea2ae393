/*
 * Persists attachment name filters through ActiveObjects, with the generic operations inherited
 * from GenericDao and a create method that builds the new row inside one transaction.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

public class AttachmentNameFilterDao extends GenericDao<AttachmentNameFilter> {

	public AttachmentNameFilterDao(final ActiveObjects ao) {
		super(ao);
	}

	@Override
	protected Class<AttachmentNameFilter> getPersistentClass() {
		return AttachmentNameFilter.class;
	}

	/**
	 * Creating, filling and saving happen in one transaction, so an exception in a setter or in
	 * save rolls back and leaves no half-filled row.
	 */
	public AttachmentNameFilter create(final String desc, final String regex) {

		return ao.executeInTransaction(new TransactionCallback<AttachmentNameFilter>() {
			@Override
			public AttachmentNameFilter doInTransaction() {
				final AttachmentNameFilter filter = ao.create(getPersistentClass());
				filter.setRegex(regex);
				filter.setDescription(desc);
				filter.save();
				return filter;
			}
		});

	}
}
