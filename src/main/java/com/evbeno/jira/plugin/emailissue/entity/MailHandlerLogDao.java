package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public class MailHandlerLogDao extends GenericDao<MailHandlerLog> {

	public MailHandlerLogDao(final ActiveObjects ao) {
		super(ao);
	}

	@Override
	protected Class<MailHandlerLog> getPersistentClass() {
		return MailHandlerLog.class;
	}

	/**
	 * True when a message with the same Message-ID is already logged for the context. A message
	 * without a Message-ID, or a null context, is never found.
	 */
	public boolean exists(final Message message, final AutoReplyParams context) throws MessagingException {
		if (message == null || context == null) {
			return false;
		}
		String messageId = null;
		if (message instanceof MimeMessage) {
			messageId = ((MimeMessage) message).getMessageID();
		} else {
			final String[] headers = message.getHeader("Message-ID");
			messageId = headers != null && headers.length > 0 ? headers[0] : null;
		}
		if (StringUtils.isBlank(messageId)) {
			return false;
		}
		return ao.count(getPersistentClass(), "MAIL_HANDLER_CONTEXT_ID = ? AND MESSAGE_ID = ?", context.getID(), messageId) > 0;
	}

	/**
	 * Number of entries logged for the context; 0 for a null context.
	 */
	public long count(final AutoReplyParams context) {
		if (context == null) {
			return 0;
		}
		return ao.count(getPersistentClass(), "MAIL_HANDLER_CONTEXT_ID = ?", context.getID());
	}

	/**
	 * Empties the log of every context.
	 */
	public void deleteAll() {
		ao.executeInTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction() {
				ao.deleteWithSQL(getPersistentClass(), "ID IS NOT NULL");
				return null;
			}
		});
	}

	/**
	 * Deletes the given entries in one transaction; null or empty deletes nothing.
	 */
	public void deleteAll(final List<MailHandlerLog> entries) {
		if (entries != null && !entries.isEmpty()) {
			ao.executeInTransaction(new TransactionCallback<Object>() {
				@Override
				public Object doInTransaction() {
					ao.delete(entries.toArray(new MailHandlerLog[entries.size()]));
					return null;
				}
			});
		}
	}
}
