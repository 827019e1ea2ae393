/*
 * Looks up, resolves and deletes mail handler settings rows. findByProjectAndType matches a
 * project and issue type exactly. resolveMailHandlerContext falls back from the most specific row
 * to the global one. delete removes the dependent MailHandlerLog rows before the settings row.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.Query;

public class AutoReplyParamsDao extends GenericDao<AutoReplyParams>
{
	public AutoReplyParamsDao(final ActiveObjects ao)
	{
		super(ao);
	}

	@Override
	protected Class<AutoReplyParams> getPersistentClass()
	{
		return AutoReplyParams.class;
	}

	public AutoReplyParams findByProjectAndType(final Long projectId, final Long issueTypeId)
	{
		// Separate queries are needed because in SQL a column compared with = to a null parameter
		// never matches, so a null argument has to become IS NULL.
		AutoReplyParams[] hits;
		if (projectId == null && issueTypeId == null)
			hits = filter("PROJECT_ID IS NULL AND ISSUE_TYPE_ID IS NULL");
		else if (projectId == null)
			hits = filter("PROJECT_ID IS NULL AND ISSUE_TYPE_ID = ?", issueTypeId);
		else if (issueTypeId == null)
			hits = filter("PROJECT_ID = ? AND ISSUE_TYPE_ID IS NULL", projectId);
		else
			hits = filter("PROJECT_ID = ? AND ISSUE_TYPE_ID = ?", projectId, issueTypeId);

		// If several rows match, the first one returned is used; no match gives null.
		return hits != null && hits.length > 0 ? hits[0] : null;
	}

	/**
	 * Tries four queries in order: exact project and type, then the type for any project, then the
	 * project for any type, then the row where both are null. For project 10000 and type 3, with
	 * only a (10000, null) row stored, the first two queries find nothing and the third returns
	 * that row.
	 */
	public AutoReplyParams resolveMailHandlerContext(final Long projectId, final Long issueTypeId)
	{
		AutoReplyParams[] contexts = filter("PROJECT_ID = ? AND ISSUE_TYPE_ID = ?", projectId, issueTypeId);

		if (contexts == null || contexts.length == 0) {
			contexts = filter("ISSUE_TYPE_ID = ? AND PROJECT_ID IS NULL", issueTypeId);

			if (contexts == null || contexts.length == 0) {
				contexts = filter("PROJECT_ID = ? AND ISSUE_TYPE_ID IS NULL", projectId);

				if (contexts == null || contexts.length == 0) {
					contexts = filter("PROJECT_ID IS NULL AND ISSUE_TYPE_ID IS NULL");
				}
			}
		}

		return contexts != null && contexts.length != 0 ? contexts[0] : null;
	}

	public AutoReplyParams resolveMailHandlerContext(final Issue issue)
	{
		// The issue type id is a String that is parsed here, so a non-numeric id throws
		// NumberFormatException.
		return resolveMailHandlerContext(issue.getProjectObject().getId(), Long.parseLong(issue.getIssueType().getId()));
	}

	@Override
	public void delete(final AutoReplyParams entity)
	{
		// A null entity is ignored. The logs are deleted first, in the same transaction, so no
		// MailHandlerLog row is left pointing at the removed context.
		if (entity != null) {
			ao.executeInTransaction(new TransactionCallback<AutoReplyParams>()
			{
				@Override
				public AutoReplyParams doInTransaction()
				{
					// handle delete on cascade
					final MailHandlerLog[] hits = ao.find(MailHandlerLog.class,
							Query.select().where("MAIL_HANDLER_CONTEXT_ID = ?", entity.getID()));

					if (hits != null && hits.length > 0) {
						ao.delete(hits);
					}

					ao.delete(entity);

					return entity;
				}
			});
		}
	}

}
