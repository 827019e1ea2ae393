/*
 * Decides whether the email log tab appears on an issue, and builds one tab entry for each stored
 * email audit record of that issue. showPanel reads the global configuration. A display option of
 * ALWAYS or HIDE decides the answer outright. Any other option shows the tab only to a signed-in
 * user who may send the issue in email. When no option is stored, the boolean disabled flag is
 * checked as well. getActions loads the issue's records in ascending ID order, works out once
 * whether the current user may resend email, and gives that flag and the shared services to every
 * EmailIssueAction it builds.
 */
package com.evbeno.jira.plugin.emailissue.panel;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.settings.MailSettings;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsReply;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelReply;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.mail.MailFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.operation.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogPanel extends AbstractIssueTabPanel2 implements IssueTabPanel2 {

    private static final Logger log = LoggerFactory.getLogger(AuditLogPanel.class);


    private final AuditLogDao auditLogDao;

    private final  TemplateDao templateDao;

    private final DateTimeFormatter dateTimeFormatter;

    private final PermissionChecker jetiPermissionChecker;

    private final JiraAuthenticationContext authenticationContext;

    private final AvatarService avatarService;

    private final UserResolver userResolver;

    private final ApplicationProperties applicationProperties;

    private final ConfigurationManager configurationManager;

    public AuditLogPanel(AuditLogDao auditLogDao, DateTimeFormatter dateTimeFormatter, TemplateDao templateDao
            , PermissionChecker jetiPermissionChecker, JiraAuthenticationContext jiraAuthenticationContext
            , AvatarService avatarService, UserResolver userResolver, ApplicationProperties applicationProperties
            , ConfigurationManager configurationManager
    ) {
        this.auditLogDao = auditLogDao;
        this.templateDao = templateDao;
        this.configurationManager=configurationManager;
        // The formatter is switched to relative style once, here. getActions later binds it to the
        // logged-in user on each call, so every entry shows its time relative to now for that
        // viewer.
        this.dateTimeFormatter = dateTimeFormatter.withStyle(DateTimeStyle.RELATIVE);
        this.jetiPermissionChecker = jetiPermissionChecker;
        this.authenticationContext = jiraAuthenticationContext;
        this.avatarService=avatarService;
        this.userResolver=userResolver;
        this.applicationProperties=applicationProperties;
    }

    @Override
    public ShowPanelReply showPanel(ShowPanelRequest request) {
        Configuration configuration = configurationManager.getGlobalConfiguration();
        // When no display option is stored, the decision falls back to the boolean disabled flag
        // in the else branch.
        if (configuration.getEmailLogDisplay()!=null) {
            if (configuration.getEmailLogDisplay() == Configuration.EmailLogDisplayOption.ALWAYS) {
                return ShowPanelReply.create(true);
            }
            else if (configuration.getEmailLogDisplay() == Configuration.EmailLogDisplayOption.HIDE) {
                return ShowPanelReply.create(false);
            }
            else {
                // For any option other than ALWAYS and HIDE, anonymous viewers are refused first,
                // so the permission checker is only asked about a real user.
                return (ShowPanelReply.create(
                        !request.isAnonymous() && jetiPermissionChecker.isAllowedToSendIssueInEmail(request.remoteUser(), request.issue())
                    )
                );
            }
        }
        else {
            boolean disabled = configuration.isEmailLogDisabled();
            // Example: with disabled false and a signed-in user who has send permission, the tab
            // shows; with disabled true, it stays hidden whoever the user is.
            return (ShowPanelReply.create(!disabled && !request.isAnonymous() && jetiPermissionChecker.isAllowedToSendIssueInEmail(request.remoteUser(), request.issue())));
        }
    }

    @Override
    public GetActionsReply getActions(GetActionsRequest getActionRequest) {

        Issue issue = getActionRequest.issue();
        // The where clause binds the issue id as a parameter. Ordering by ascending ID sets the
        // order in which the entries are created below.
        AuditLogEntry[] hits = auditLogDao.filterAndOrder(
                "ISSUE_ID = ?", "ID ASC", issue.getId()
        );

        List<EmailIssueAction> actionList =  new ArrayList<EmailIssueAction>();

        // Resending is possible only when outgoing mail is not switched off by application
        // property and a default SMTP server exists; the permission check below can only narrow
        // this further.
        MailSettings mailSettings=  ComponentAccessor.getComponent(MailSettings.class);
        // EMail disabled via Application property
        boolean allowedToSendEmail=!mailSettings.send().isDisabledViaApplicationProperty() &&
                MailFactory.getServerManager().getDefaultSMTPMailServer() != null;

        if (allowedToSendEmail) {
            // The permission check runs only when mail can actually be sent. Its result is
            // computed once and shared by every entry rather than checked for each record.
            allowedToSendEmail = jetiPermissionChecker.isAllowedToSendIssueInEmail(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(),issue);
        }

        for (int i = 0; i < hits.length; i++) {
            try {
                // forLoggedInUser binds the relative formatter to the viewing user. An exception
                // while building one entry drops only that entry, and the remaining records still
                // render.
                EmailIssueAction action = new EmailIssueAction(issue, descriptor(), hits[i], dateTimeFormatter.forLoggedInUser(), authenticationContext.getI18nHelper(), avatarService, userResolver, applicationProperties, templateDao, allowedToSendEmail);
                actionList.add(action);
            }
            catch (Exception e) {
            }
        }
        // When there are no records, this yields an empty reply, so the tab shows no entries.
        return GetActionsReply.create((IssueAction[])actionList.toArray(new EmailIssueAction[0]));
    }

}
