package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.user.ApplicationUser;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;

/**
 * Creates an issue from a mail in the configured project and issue type: the subject is the
 * summary, the body the description, the reporter the sender (or the default reporter), and the
 * attachments of the mail are added to the new issue.
 */
public class CreateIssueHandler extends MessageHandlerSupport {

    /**
     * Longest summary an issue takes.
     */
    private static final int MAX_SUMMARY_LENGTH = 255;

    /**
     * True when the mail was processed: the issue was created, or the mail may not be processed
     * and deleteEmail is set. False leaves the mail in the mailbox; the reason goes to the monitor.
     */
    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        if (!canHandleMessage(message, context.getMonitor())) {
            return deleteEmail;
        }
        final Project project = projectKey == null ? null : ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
        if (project == null) {
            reject(message, context, "Cannot create an issue from message '" + message.getSubject() + "': no project with key '"
                    + projectKey + "'.");
            return false;
        }
        final IssueType type = getIssueTypeOfProject(project);
        if (type == null) {
            reject(message, context, "Cannot create an issue from message '" + message.getSubject() + "': project " + project.getKey()
                    + " has no issue type with id '" + issueType + "'.");
            return false;
        }
        final ApplicationUser reporter = getReporter(message, context);
        if (reporter == null) {
            reject(message, context, "Cannot create an issue from message '" + message.getSubject()
                    + "': the sender is no user and no default reporter is configured.");
            return false;
        }
        if (!reporterHasCreatePermission(project, reporter)) {
            reject(message, context, "Cannot create an issue from message '" + message.getSubject() + "': user '" + reporter.getName()
                    + "' may not create issues in project " + project.getKey() + ".");
            return false;
        }

        final MutableIssue issueObject = ComponentAccessor.getComponent(IssueFactory.class).getIssue();
        issueObject.setProjectObject(project);
        issueObject.setIssueTypeObject(type);
        issueObject.setSummary(getSummary(message));
        issueObject.setDescription(getEmailBody(message));
        issueObject.setReporter(reporter);

        final Issue issue;
        try {
            issue = createIssueInContext(context, reporter, issueObject);
        } catch (CreateException e) {
            warn(context, "Cannot create an issue from message '" + message.getSubject() + "': " + e.getMessage(), e);
            return false;
        }
        if (issue == null) {
            // Not created (e.g. a trial run of the handler): nothing to add attachments to.
            return true;
        }
        log.info("Issue " + issue.getKey() + " created from message '" + message.getSubject() + "'.");
        createAttachmentsForMessage(message, issue, reporter, context);
        return true;
    }

    /**
     * Creates the prepared issue through the handler context, as the reporter.
     */
    protected Issue createIssueInContext(MessageHandlerContext context, ApplicationUser reporter, MutableIssue issueObject)
            throws CreateException {
        return context.createIssue(reporter, issueObject);
    }

    protected boolean reporterHasCreatePermission(Project project, ApplicationUser reporterUser) {
        return permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, reporterUser, true);
    }

    protected PermissionManager getPermissionManager() {
        return permissionManager;
    }

    /**
     * The configured issue type when the project has it, else null.
     */
    private IssueType getIssueTypeOfProject(Project project) {
        if (issueType == null) {
            return null;
        }
        for (IssueType type : ComponentAccessor.getComponent(IssueTypeSchemeManager.class).getIssueTypesForProject(project)) {
            if (issueType.equals(type.getId())) {
                return type;
            }
        }
        return null;
    }

    /**
     * The subject on one line, cut to the longest summary; "(no subject)" for a blank one.
     */
    private String getSummary(Message message) throws MessagingException {
        String summary = StringUtils.trimToEmpty(message.getSubject()).replaceAll("\\s*[\\r\\n]+\\s*", " ");
        if (summary.length() == 0) {
            summary = "(no subject)";
        }
        return summary.length() > MAX_SUMMARY_LENGTH ? summary.substring(0, MAX_SUMMARY_LENGTH) : summary;
    }
}
