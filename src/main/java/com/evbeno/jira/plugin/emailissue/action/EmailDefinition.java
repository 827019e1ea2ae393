/*
 * Read-only view of everything needed to compose one issue email: the issue, raw address strings
 * and resolved recipient lists for to, cc and bcc, subject, body, options, attachments, template,
 * Velocity context, triggering event or comment, and the email's source. The only setter is the
 * external-recipients flag.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.evbeno.jira.plugin.emailissue.entity.Template;

import java.util.List;
import java.util.Map;

public interface EmailDefinition {

	/**
	 * These are the values EmailOptions.getEmailFormat returns; it falls back to FORMAT_HTML when
	 * no format is set.
	 */
	public static final String FORMAT_HTML = "html";
	public static final String FORMAT_TEXT = "text";

	public Issue getIssueObject();

	public String getEmailIssueTo();

	public String getEmailIssueCc();

	public String getEmailIssueBcc();

	public List<Recipient> getRecipientObjects();

	public List<Recipient> getCopyrecipientObjects();

	public List<Recipient> getBlindCopyrecipientObjects();

	public String getEmailIssueSubject();

	public String getEmailIssueBody();

	public EmailOptions getEmailOptions();

	public Attachment[] getAttachmentObjects();

	public I18nHelper getI18n();

	public ApplicationUser getRemoteUser();

	public Template getEmailTemplate();

	public Map<String, Object> getVelocityContext();

	public IssueEvent getIssueEvent();

	public Long getEventTypeId();

	public EmailSource getSource();

	public String getComment();
	
	public Comment getCommentObject();

	public void setHasExternalRecipients(boolean value);

	public boolean isHasExternalRecipients();
	
	public boolean isCustomerNotification();

	public String getFromAddress();

}
