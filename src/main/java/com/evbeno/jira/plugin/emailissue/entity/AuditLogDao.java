/*
 * Writes one audit record per email. The create method copies the sender, issue, addresses, option
 * flags and template into a new AuditLogEntry row inside a single ActiveObjects transaction and
 * stamps it with the current time. Optional text values are normalised so that a blank value is
 * stored as null. The body, subject, sender name and issue summary pass through
 * StringUtil.sanitize before they are stored.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.evbeno.jira.plugin.emailissue.util.StringUtil;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class AuditLogDao extends GenericDao<AuditLogEntry> {

	public AuditLogDao(final ActiveObjects ao) {
		super(ao);
	}

	@Override
	protected Class<AuditLogEntry> getPersistentClass() {
		return AuditLogEntry.class;
	}

	/**
	 * The issue must not be null, since its id, key and summary are read without a check. Sender
	 * and template may be null, which leaves their columns empty. type is stored as one of the
	 * EmailType values.
	 */
	public AuditLogEntry create(final ApplicationUser sender, final Issue issue, final String subject, final String body, final String from,
			final String fromName, final String to, final String cc, final String bcc, final String format, final boolean replyToMe,
			final boolean mailAsMe, final boolean addToWatchers, final String attachments, final Template template, final String source,
			final boolean isAddComments, final AuditLogEntry.EmailType type) {

		return ao.executeInTransaction(new TransactionCallback<AuditLogEntry>() {
			@Override
			public AuditLogEntry doInTransaction() {
				final AuditLogEntry entry = ao.create(getPersistentClass());
				entry.setAddComments(isAddComments);
				entry.setAddToWatchers(addToWatchers);
				// Blank strings, such as an empty or whitespace-only cc, become null, so an empty
				// value and a missing value look the same in the table.
				entry.setAttachments(StringUtils.isNotBlank(attachments) ? attachments : null);
				entry.setBcc(StringUtils.isNotBlank(bcc) ? bcc : null);
				entry.setCc(StringUtils.isNotBlank(cc) ? cc : null);
				entry.setEmailBody(StringUtils.isNotBlank(body) ? StringUtil.sanitize(body) : null);
				entry.setEmailFormat(StringUtils.isNotBlank(format) ? format : null);
				entry.setEmailSubject(StringUtils.isNotBlank(subject) ? StringUtil.sanitize(subject) : null);
				// from is stored as given, even when blank, and fromName is sanitized without a
				// blank check, unlike the other optional text values.
				entry.setFrom(from);
				entry.setFromName(StringUtil.sanitize(fromName));
				entry.setIssueId(issue.getId());
				entry.setIssueKey(issue.getKey());
				entry.setIssueSummary(StringUtil.sanitize(issue.getSummary()));
				entry.setMailAsMe(mailAsMe);
				entry.setReplyToMe(replyToMe);
				entry.setSenderKey(sender == null ? null : sender.getKey());
				entry.setSenderName(sender == null ? null : sender.getDisplayName());
				entry.setSendTimeStamp(new Date());
				entry.setSource(StringUtils.isNotBlank(source) ? source : null);
				entry.setTemplateId(template != null ? template.getID() : null);
				entry.setTemplateName(template != null ? template.getName() : null);
				entry.setRecipients(StringUtils.isNotBlank(to) ? to : null);
				entry.setType(type);

				entry.save();
				return entry;
			}
		});
	}
}
