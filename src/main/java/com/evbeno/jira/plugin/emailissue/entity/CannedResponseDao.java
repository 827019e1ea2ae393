/*
 * Creates canned responses in a single transaction and collects their label values as categories,
 * on top of the generic operations inherited from GenericDao.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class CannedResponseDao extends GenericDao<CannedResponse>
{
	public CannedResponseDao(final ActiveObjects ao) {
		super(ao);
	}

	public CannedResponse create(final String name, final String description, final String response, final String labels) {
		return ao.executeInTransaction(new TransactionCallback<CannedResponse>()
		{
			@Override
			public CannedResponse doInTransaction()
			{
				final CannedResponse cr = ao.create(getPersistentClass());
				cr.setDescription(description);
				cr.setName(name);
				cr.setResponse(response);
				cr.setLabels(labels);
				cr.save();
				return cr;
			}
		});
	}

	@Override
	protected Class<CannedResponse> getPersistentClass()
	{
		return CannedResponse.class;
	}

	/**
	 * Each non-blank labels string counts as one whole category and is not split further; the
	 * TreeSet removes duplicates and sorts the rest. Labels billing, billing and faq give
	 * [billing, faq], and if no response has labels set the result is empty.
	 */
	public Collection<String> getAllCategories()
	{
		final Set<String> categories = new TreeSet<String>();

		for (final CannedResponse cr : findAll()) {
			if (StringUtils.isNotBlank(cr.getLabels())) {
				categories.add(cr.getLabels());
			}
		}

		return categories;
	}
}
