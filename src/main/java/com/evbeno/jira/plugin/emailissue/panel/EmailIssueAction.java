/*
 * Wraps one email audit record as an entry on the issue tab. It builds an AuditLogBean from the
 * record and reports the record's send time as the action's time. When rendering, it passes the
 * bean, the raw record, the base URL and the resend flag to the Velocity template.
 */
package com.evbeno.jira.plugin.emailissue.panel;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.audit.AuditLogBean;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;

import java.util.Date;
import java.util.Map;

public class EmailIssueAction extends AbstractIssueAction {

    private final AuditLogBean auditLogBean;

    private final  Issue issue;

    private final boolean allowedToSendEmail;

    public EmailIssueAction(Issue issue, IssueTabPanelModuleDescriptor descriptor,AuditLogEntry auditLogEntry, DateTimeFormatter dateTimeFormatter, I18nHelper i18nHelper, AvatarService avatarService, UserResolver userResolver, ApplicationProperties applicationProperties, TemplateDao templateDao, boolean allowedToSendEmail) {
        super(descriptor);
        this.issue = issue;
        this.allowedToSendEmail = allowedToSendEmail;

        // The bean is built eagerly here, so any failure surfaces in this constructor, where
        // AuditLogPanel catches it and skips the entry.
        this.auditLogBean= new AuditLogBean(issue, auditLogEntry,dateTimeFormatter, i18nHelper,  avatarService,  userResolver, applicationProperties, templateDao);
    }

    /**
     * The send timestamp of the wrapped record serves as the time this action was performed.
     */
    public Date getTimePerformed() {
        return auditLogBean.getAuditLogEntry().getSendTimeStamp();
    }

    @Override
    protected void populateVelocityParams(Map params) {
        // The base URL is read on each render from Jira's own application properties, not from the
        // SAL ApplicationProperties given to the constructor.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);

        params.put("audit",auditLogBean);
        params.put("baseUrl",baseUrl);
        params.put("entry",auditLogBean.getAuditLogEntry());
        // Always TRUE here, which tells the template that it is rendering inside the issue tab.
        params.put("issueTabPanel", Boolean.TRUE);
        params.put("allowedToSendEmail", new Boolean(allowedToSendEmail));
    }


}
