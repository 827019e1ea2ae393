/*
 * Backs the page for trying out one email template against a real issue: it either sends the email
 * or renders it for preview. The request binds the template id, issue key, subject, body and
 * format through the setters before `doSend` or `doPreview` runs. Both methods resolve the issue
 * and the stored template and build an `EmailDefinitionImpl` addressed to the logged-in user, then
 * attach the template. `doSend` hands the definition to `EmailBuilder.sendEmail` and redirects to
 * the templates list. `doPreview` builds the email without sending it and keeps it in `email` for
 * the preview view.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.evbeno.jira.plugin.emailissue.action.EmailBuilder;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.EmailSource;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.mail.SmartEmail;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SendTestEmail extends TabSupport {

    private TemplateDao templateDao;
    /**
     * Boxed so an absent parameter stays null; both actions require it to be non-null and greater
     * than zero before any lookup.
     */
    private Long templateId;
    private String emailFormat;
    private String subject;
    private String body;
    private String recipient;
    private String issueKey;
    private CustomFieldManager customFieldManager;
    private EmailBuilder emailBuilder;
    private IssueManager issueManager;
    /**
     * Set only by `doPreview`, and only when both the issue and the template resolve; otherwise it
     * keeps whatever value it had before.
     */
    private SmartEmail email;

    public SendTestEmail(Authorizer authorizer,
                         DateTimeFormatterFactory dateTimeFormatterFactory,
                         TemplateDao templateDao,
                         CustomFieldManager customFieldManager,
                         EmailBuilder emailBuilder,
                         IssueManager issueManager,
                         ConfigurationManager configurationManager
        ) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.templateDao = templateDao;
        this.customFieldManager = customFieldManager;
        this.issueManager = issueManager;
        this.emailBuilder = emailBuilder;
    }

    public String getContentPage() {
        return "/templates/emailissue/operation/config/send-test-email.vm";
    }

    @Override
    public String getActiveTabClass(String tabName) {
        // Only "templatesTab" gets the active class, so the test page shows under the templates
        // tab.
        return "templatesTab".equals(tabName) ? "active-tab" : "";
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Looks the template up again on every call; both actions check `templateId` first so the
     * lookup only runs with a positive id.
     */
    public Template getTemplate() {
        return templateDao.getById(templateId);
    }

    public String doSend() throws Exception {
        // A missing or non-positive id, or a null or empty issue key, skips all work and still
        // ends in the redirect below.
        if (templateId != null && templateId > 0 && StringUtils.isNotEmpty(issueKey)) {
            Issue issue = issueManager.getIssueObject(issueKey);
            Template template = getTemplate();

            // An unknown issue key or template id is also ignored silently, so the caller cannot
            // tell whether an email went out.
            if (issue != null && template != null) {
                EmailOptions emailOptions = new EmailOptions("");
                emailOptions.setAddComments(true);
                emailOptions.setBypassComment(true);
                emailOptions.setEmailFormat(emailFormat);
                emailOptions.setMailAsMe(true);
                emailOptions.setReplyToMe(true);

                // The only recipient is the "o:me" entry of type OTHER_USER; cc and bcc are empty
                // immutable lists.
                List<Recipient> to = Arrays.asList(new Recipient("o:me", "me", Recipient.Type.OTHER_USER));
                List<Recipient> cc = Collections.emptyList();
                List<Recipient> bcc = Collections.emptyList();

                // The subject and body are the raw submitted values, the event id comes from the
                // global configuration, and `EmailSource.TEST` tags this as a test send.
                EmailDefinitionImpl emailDefinition = new EmailDefinitionImpl(issue,
                        to, cc, bcc,
                        emailOptions, getBody(), getSubject(),
                        getLoggedInUser(), "", "", "", getI18nHelper(), getGlobalConfiguration().getEventId(),
                        EmailSource.TEST);

                // The stored template is attached after construction because the constructor takes
                // only the raw subject and body.
                emailDefinition.setEmailTemplate(template);

                // The email goes out on behalf of the logged-in user, matching the "mail as me"
                // and "reply to me" options set above.
                emailBuilder.sendEmail(emailDefinition, getLoggedInUser());
            }
        }
        // Always redirects to the templates list, whether or not an email was sent.
        return getRedirect("/secure/admin/jeti/jetiTemplates.jspa");
    }

    /**
     * Follows the same steps as `doSend` but tags the definition `EmailSource.PREVIEW` and builds
     * the email instead of sending it.
     */
    public String doPreview() throws Exception {
        if (templateId != null && templateId > 0 && StringUtils.isNotEmpty(issueKey)) {
            Issue issue = issueManager.getIssueObject(issueKey);
            Template template = getTemplate();

            if (issue != null && template != null) {
                EmailOptions emailOptions = new EmailOptions("");
                emailOptions.setAddComments(true);
                emailOptions.setBypassComment(true);
                emailOptions.setEmailFormat(emailFormat);
                emailOptions.setMailAsMe(true);
                emailOptions.setReplyToMe(true);

                List<Recipient> to = Arrays.asList(new Recipient("o:me", "me", Recipient.Type.OTHER_USER));
                List<Recipient> cc = Collections.emptyList();
                List<Recipient> bcc = Collections.emptyList();

                EmailDefinitionImpl emailDefinition = new EmailDefinitionImpl(issue,
                        to, cc, bcc,
                        emailOptions, getBody(), getSubject(),
                        getLoggedInUser(), "", "", "", getI18nHelper(), getGlobalConfiguration().getEventId(),
                        EmailSource.PREVIEW);

                emailDefinition.setEmailTemplate(template);

                // The subject is passed again alongside the definition; the built email is kept
                // for the view through `getEmail`.
                email = emailBuilder.buildEmail(emailDefinition, getSubject(), getLoggedInUser());
            }
        }

        // Returns "preview" even when nothing was built, so the view must cope with a null or
        // stale `email`.
        return "preview";
    }

    public TemplateDao getTemplateDao() {
        return templateDao;
    }

    public void setTemplateDao(TemplateDao templateDao) {
        this.templateDao = templateDao;
    }

    public String getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(String emailFormat) {
        this.emailFormat = emailFormat;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    public SmartEmail getEmail() {
        return email;
    }

    public void setEmail(SmartEmail email) {
        this.email = email;
    }
}
