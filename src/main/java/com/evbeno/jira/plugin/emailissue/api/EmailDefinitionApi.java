package com.evbeno.jira.plugin.emailissue.api;

import com.evbeno.jira.plugin.emailissue.action.EmailOptions;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The e-mail a caller asks for, as posted in JSON to the e-mail REST resource or handed to
 * EmailService. The recipient lists take user names, e-mail addresses and recipient keys (for
 * example a role or group key); the template is named by id or by name; addAttachments is an
 * AddAttachmentType name and, when set, wins over the explicit attachment ids; the payload is
 * added to the template's context.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EmailDefinitionApi {

    /** Issue id or key. */
    private String issue;
    private List<String> to;
    private List<String> cc;
    private List<String> bcc;
    private String emailSubject;
    private String emailBody;
    private EmailOptions emailOptions;
    /** Template id or name. */
    private String emailTemplate;
    private Map<String, Object> payload;
    /** AddAttachmentType name. */
    private String addAttachments;
    /** Attachment ids. */
    private Collection<String> attachments;

    public EmailDefinitionApi() {
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public List<String> getTo() {
        return to;
    }

    public void setTo(List<String> to) {
        this.to = to;
    }

    public List<String> getCc() {
        return cc;
    }

    public void setCc(List<String> cc) {
        this.cc = cc;
    }

    public List<String> getBcc() {
        return bcc;
    }

    public void setBcc(List<String> bcc) {
        this.bcc = bcc;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public String getEmailBody() {
        return emailBody;
    }

    public void setEmailBody(String emailBody) {
        this.emailBody = emailBody;
    }

    public EmailOptions getEmailOptions() {
        return emailOptions;
    }

    public void setEmailOptions(EmailOptions emailOptions) {
        this.emailOptions = emailOptions;
    }

    public String getEmailTemplate() {
        return emailTemplate;
    }

    public void setEmailTemplate(String emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }

    public void setPayload(Map<String, Object> payload) {
        this.payload = payload;
    }

    public String getAddAttachments() {
        return addAttachments;
    }

    public void setAddAttachments(String addAttachments) {
        this.addAttachments = addAttachments;
    }

    public Collection<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(Collection<String> attachments) {
        this.attachments = attachments;
    }
}
