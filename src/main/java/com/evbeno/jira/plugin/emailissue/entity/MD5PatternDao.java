package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

public class MD5PatternDao extends GenericDao<MD5Pattern> {

	public MD5PatternDao(final ActiveObjects ao) {
		super(ao);
	}

	@Override
	protected Class<MD5Pattern> getPersistentClass() {
		return MD5Pattern.class;
	}

	public MD5Pattern create(final String desc, final String pattern) {

		// Create, populate and save run in one transaction, so a failure part-way leaves no
		// half-filled row.
		return ao.executeInTransaction(new TransactionCallback<MD5Pattern>() {
			@Override
			public MD5Pattern doInTransaction() {
				final MD5Pattern md5 = ao.create(getPersistentClass());
				md5.setPattern(pattern);
				md5.setDescription(desc);
				md5.save();
				return md5;
			}
		});

	}
}
