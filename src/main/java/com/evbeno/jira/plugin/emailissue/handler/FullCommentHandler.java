package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.user.ApplicationUser;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;

/**
 * Adds the whole body of a mail as a comment to the issue the mail belongs to (key in the
 * subject, else the mail thread), by the sender (or the default reporter), and adds the
 * attachments of the mail to that issue. Mail that belongs to no issue is left alone.
 */
public class FullCommentHandler extends MessageHandlerSupport {

    /**
     * True when the mail was processed (commented, or it may not be processed and deleteEmail is
     * set). False leaves the mail in the mailbox; the reason goes to the monitor.
     */
    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        if (!canHandleMessage(message, context.getMonitor())) {
            return deleteEmail;
        }
        final Issue issue = findIssueForMessage(message);
        if (issue == null) {
            reject(message, context, "Cannot comment from message '" + message.getSubject() + "': it belongs to no issue.");
            return false;
        }
        final ApplicationUser reporter = getReporter(message, context);
        if (reporter == null) {
            reject(message, context, "Cannot comment on " + issue.getKey() + " from message '" + message.getSubject()
                    + "': the sender is no user and no default reporter is configured.");
            return false;
        }
        if (!reporterHasCommentIssuePermission(issue, reporter)) {
            reject(message, context, "Cannot comment on " + issue.getKey() + " from message '" + message.getSubject() + "': user '"
                    + reporter.getName() + "' may not comment on it.");
            return false;
        }
        final String body = getCommentBody(message);
        if (StringUtils.isNotBlank(body)) {
            context.createComment(issue, reporter, body, false);
            log.info("Comment added to " + issue.getKey() + " from message '" + message.getSubject() + "'.");
        } else {
            log.info("Message '" + message.getSubject() + "' has no text for a comment on " + issue.getKey() + ".");
        }
        createAttachmentsForMessage(message, issue, reporter, context);
        return true;
    }

    /**
     * The comment text made from the mail: here the whole body.
     */
    protected String getCommentBody(Message message) throws MessagingException {
        return getEmailBody(message);
    }

    protected boolean reporterHasCommentIssuePermission(Issue issue, ApplicationUser reporterUser) {
        return permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, issue, reporterUser);
    }
}
