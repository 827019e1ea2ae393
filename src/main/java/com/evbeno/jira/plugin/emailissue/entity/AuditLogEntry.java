/*
 * Defines the audit row that AuditLogDao fills for each email, in or out: the message text and
 * addresses, the option flags, a template reference, the issue identity, the sender, a timestamp
 * and an EmailType. Text columns that can grow without bound carry StringLength.UNLIMITED on both
 * getter and setter. The issue, timestamp, sender, from and type columns carry @Indexed, and
 * @Preload loads every column eagerly.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

@Preload
public interface AuditLogEntry extends Entity
{
	@StringLength(StringLength.UNLIMITED)
	public String getEmailSubject();
	@StringLength(StringLength.UNLIMITED)
	public void setEmailSubject(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getEmailBody();
	@StringLength(StringLength.UNLIMITED)
	public void setEmailBody(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getRecipients();
	@StringLength(StringLength.UNLIMITED)
	public void setRecipients(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getCc();
	@StringLength(StringLength.UNLIMITED)
	public void setCc(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getBcc();
	@StringLength(StringLength.UNLIMITED)
	public void setBcc(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getAttachments();
	@StringLength(StringLength.UNLIMITED)
	public void setAttachments(final String val);

	public String getEmailFormat();
	public void setEmailFormat(final String val);

	public boolean isAddComments();
	public void setAddComments(final boolean val);

	public boolean isAddToWatchers();
	public void setAddToWatchers(final boolean val);

	public boolean isReplyToMe();
	public void setReplyToMe(final boolean val);

	public boolean isMailAsMe();
	public void setMailAsMe(final boolean val);

	/**
	 * Held as an Integer to match the entity ID that AuditLogDao copies in; it is null when no
	 * template was given.
	 */
	public Integer getTemplateId();
	public void setTemplateId(final Integer val);

	public String getTemplateName();
	public void setTemplateName(final String val);

	@Indexed
	public String getIssueKey();
	public void setIssueKey(final String val);

	@Indexed
	public Long getIssueId();
	public void setIssueId(final Long val);

	@Indexed
	public String getIssueSummary();
	public void setIssueSummary(final String val);

	@Indexed
	public Date getSendTimeStamp();
	public void setSendTimeStamp(final Date val);

	/**
	 * Only the user key is kept here; the display name is copied separately into senderName at the
	 * time the entry is created.
	 */
	public String getSenderKey();
	public void setSenderKey(final String val);

	@Indexed
	public String getSenderName();
	public void setSenderName(final String val);

	@Indexed
	public String getFrom();
	public void setFrom(final String val);

	@Indexed
	public String getFromName();
	public void setFromName(final String val);

	public String getSource();
	public void setSource(final String val);

	@Indexed
	public EmailType getType();
	public void setType(final EmailType val);

	/**
	 * Each constant carries a label key. For example, INCOMING_COMMENT maps to
	 * email.audit.commented, which getLabelKey returns.
	 */
	public static enum EmailType {
		OUTGOING("email.audit.emailed"),
		INCOMING_ISSUE("email.audit.created"),
		INCOMING_COMMENT("email.audit.commented");
		
		private String labelKey;
		
		private EmailType(String key) {
			labelKey = key;
		}
		
		public String getLabelKey() {
			return labelKey;
		}
	};
}
