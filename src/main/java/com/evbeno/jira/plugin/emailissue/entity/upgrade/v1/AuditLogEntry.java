/*
 * Active Objects entity recording one email tied to an issue. It holds the subject, body, address
 * lists, attachments, format, option flags, the template used, the issue, send time, sender
 * details and an EmailType. Columns used in lookups are marked @Indexed. UpgradeTask001 migrates
 * this shape and then fills a blank recipients value from to.
 */
package com.evbeno.jira.plugin.emailissue.entity.upgrade.v1;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;

@Preload
public interface AuditLogEntry extends Entity {
    /**
     * Each constant carries the message key used to show its label.
     */
    public enum EmailType {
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
    }

    @StringLength(StringLength.UNLIMITED)
    public String getEmailSubject();

    @StringLength(StringLength.UNLIMITED)
    public void setEmailSubject(String subject);

    @StringLength(StringLength.UNLIMITED)
    public String getEmailBody();

    public void setEmailBody(String body);

    @StringLength(StringLength.UNLIMITED)
    public String getTo();

    public void setTo(String to);

    @StringLength(StringLength.UNLIMITED)
    public String getRecipients();

    public void setRecipients(String recepients);

    @StringLength(StringLength.UNLIMITED)
    public String getCc();

    public void setCc(String cc);

    @StringLength(StringLength.UNLIMITED)
    public String getBcc();

    public void setBcc(String bcc);

    @StringLength(StringLength.UNLIMITED)
    public String getAttachments();

    void setAttachments(String attachments);

    public String getEmailFormat();

    public void setEmailFormat(String format);

    public boolean isAddComments();

    public void setAddComments(boolean addComments);

    public boolean isAddToWatchers();

    public void setAddToWatchers(boolean addToWatchers);

    public boolean isReplyToMe();

    public void setReplyToMe(boolean replyToMe);

    public boolean isMailAsMe();

    public void setMailAsMe(boolean mailAsMe);

    /**
     * Kept as a plain id plus name rather than an entity reference, so an entry does not depend on
     * a Template row.
     */
    public Integer getTemplateId();

    public void setTemplateId(Integer template);

    public String getTemplateName();

    public void setTemplateName(String templateName);

    @Indexed
    public String getIssueKey();

    public void setIssueKey(String key);

    @Indexed
    public Long getIssueId();

    public void setIssueId(Long issueId);

    @Indexed
    public String getIssueSummary();

    public void setIssueSummary(String issueSummary);

    @Indexed
    public Date getSendTimeStamp();

    public void setSendTimeStamp(Date sendTimeStamp);

    /*
     *
     * The following fields represent data for the message SENDER.
     *
     */
    public String getSenderKey();

    public void setSenderKey(String senderKey);

    @Indexed
    public String getSenderName();

    public void setSenderName(String senderName);

    @Indexed
    public String getFrom();

    public void setFrom(String from);

    @Indexed
    public String getFromName();

    public void setFromName(String fromName);

    public String getSource();

    public void setSource(String source);

    /**
     * Stored alongside the issue and sender columns and indexed, so entries can be selected by
     * type.
     */
    @Indexed
    public EmailType getType();

    public void setType(EmailType type);
}
