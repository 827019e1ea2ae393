package com.evbeno.jira.plugin.emailissue.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

/**
 * One incoming e-mail that a mail handler context failed to process, kept so an administrator can
 * see what arrived and why it failed. Bodies, address lists and the error trace are unlimited.
 */
@Preload
public interface MailHandlerLog extends Entity
{
	@Indexed
	public AutoReplyParams getMailHandlerContext();
	public void setMailHandlerContext(final AutoReplyParams val);

	/**
	 * The Message-ID header; a message already logged for the context is not processed again.
	 */
	@Indexed
	@StringLength(450)
	public String getMessageId();
	public void setMessageId(final String val);

	public String getContentId();
	public void setContentId(final String val);

	public String getContentEncoding();
	public void setContentEncoding(final String val);

	public String getFlags();
	public void setFlags(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getEmailSubject();
	public void setEmailSubject(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getEmailBody();
	public void setEmailBody(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getRecipients();
	public void setRecipients(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getCc();
	public void setCc(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getBcc();
	public void setBcc(final String val);

	public String getFromAddress();
	public void setFromAddress(final String val);

	public String getFromName();
	public void setFromName(final String val);

	/**
	 * The issue created or commented before the failure, if any.
	 */
	public Long getIssueId();
	public void setIssueId(final Long val);

	public String getIssueKey();
	public void setIssueKey(final String val);

	public String getIssueSummary();
	public void setIssueSummary(final String val);

	@StringLength(StringLength.UNLIMITED)
	public String getErrorTrace();
	public void setErrorTrace(final String val);

	@Indexed
	public Date getProcessedDate();
	public void setProcessedDate(final Date val);

	public Date getReceivedDate();
	public void setReceivedDate(final Date val);

	public Date getSentDate();
	public void setSentDate(final Date val);
}
