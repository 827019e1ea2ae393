/*
 * Fluent builder that gathers an issue's recipients, raw address strings, subject, body, sending
 * user, options and i18n helper, then passes them to EmailDefinitionImpl tagged as
 * EmailSource.API. Setters can be called in any order and repeated: the last value wins, except
 * for recipients, which accumulate.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;

import java.util.LinkedList;
import java.util.List;

import javax.mail.Message;

public class EmailDefinitionBuilder {

	private final Issue issue;
	private List<Recipient> recipients = new LinkedList<Recipient>();
	private List<Recipient> copyRecipients = new LinkedList<Recipient>();
	private List<Recipient> bccRecipients = new LinkedList<Recipient>();
	private EmailOptions emailOptions;
	private String emailBody;
	private String emailSubject;
	private ApplicationUser remoteUser;
	private String to;
	private String cc;
	private String bcc;
	private I18nHelper i18n;

	public EmailDefinitionBuilder(Issue issue) {
		this.issue = issue;
	}

	/**
	 * A null recipient is ignored. Any type other than TO or CC, including BCC and a null type,
	 * goes to the bcc list.
	 */
	public EmailDefinitionBuilder withRecipient(Recipient recipient, Message.RecipientType recipientType) {
		if (recipient != null) {
			if (recipientType == Message.RecipientType.TO) {
				recipients.add(recipient);
			} else if (recipientType == Message.RecipientType.CC) {
				copyRecipients.add(recipient);
			} else {
				bccRecipients.add(recipient);
			}
		}
		return this;
	}

	public EmailDefinitionBuilder to(String to) {
		this.to = to;
		return this;
	}

	public EmailDefinitionBuilder cc(String cc) {
		this.cc = cc;
		return this;
	}

	public EmailDefinitionBuilder bcc(String bcc) {
		this.bcc = bcc;
		return this;
	}

	public EmailDefinitionBuilder subject(String subject) {
		this.emailSubject = subject;
		return this;
	}

	public EmailDefinitionBuilder body(String body) {
		this.emailBody = body;
		return this;
	}

	public EmailDefinitionBuilder as(ApplicationUser remoteUser) {
		this.remoteUser = remoteUser;
		return this;
	}

	/**
	 * Passing null gives default options instead of null. If withOptions is never called,
	 * emailOptions stays null in the built definition.
	 */
	public EmailDefinitionBuilder withOptions(EmailOptions emailOptions) {
		this.emailOptions = emailOptions == null ? new EmailOptions() : emailOptions;
		return this;
	}

	public EmailDefinitionBuilder withI18n(I18nHelper i18n) {
		this.i18n = i18n;
		return this;
	}

	/**
	 * Each call creates a new definition from the builder's current fields.
	 */
	public EmailDefinition build() {
		return new EmailDefinitionImpl(issue, recipients, copyRecipients, bccRecipients, emailOptions, emailBody, emailSubject, remoteUser, to, cc, bcc, i18n,
				null, EmailSource.API);
	}

}
