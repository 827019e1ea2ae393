/*
 * Adds an emailed reply as a comment on one issue fixed at construction, following service desk
 * rules. handleMessage finds the sender, chooses the comment author, and decides whether the
 * comment is internal. It records that flag as comment properties on the context, adds To/Cc
 * recipients as participants, and then hands the message to a create-or-comment handler built by
 * getHandler. That inner handler reads the commentAuthor field, so handleMessage must set it
 * first. Once a comment exists, its visibility is set, attachment links may be appended and the
 * issue may be transitioned; an unknown sender may also be signed up as a customer.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.bc.issue.comment.property.CommentPropertyHelper;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskDetails;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;
import com.evbeno.jira.plugin.emailissue.util.CollectionUtils;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServiceDeskCommentHandler extends AbstractMailHandler implements JETIMailHandler {

    private static transient Logger logger = Logger.getLogger(ServiceDeskCommentHandler.class);
    /**
     * Configured split patterns, one per CRLF-separated line. The value is null when the setting
     * is blank, which makes getHandler build the handler without regex splitting.
     */
    private String[] splitRegexps;
    private final AutoReplyParams mailHandlerContext;
    private final AutoReplyParams.ProcessingType processingType;
    private final PermissionManager permissionManager;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final FieldContextProcessor fieldContextProcessor;
    private final ServiceDeskManager serviceDeskManager;
    private final CustomFieldManager customFieldManager;
    private final IssueTransitioner issueTransitioner;
    private final Project projectForHandler;
    /**
     * Both lookupIssueUponFieldRules and the inner handlers' getAssociatedIssue return this issue,
     * so every message handled by this instance lands on it.
     */
    private final Issue issueAffectedByMessage;
    /**
     * Reset by handleMessage for each message and read by the inner handler's getReporter; when it
     * is null, that handler falls back to its own reporter lookup.
     */
    private ApplicationUser commentAuthor;
    private ServiceDeskDetails serviceDesk;

    protected ServiceDeskCommentHandler(Issue issueAffectedByMessage, AutoReplyParams mailHandlerContext,
                                        FieldContextProcessor fieldContextProcessor, ServiceDeskManager serviceDeskManager,
                                        CustomFieldManager customFieldManager, IssueTransitioner issueTransitioner,
                                        IssueManager issueManager) {
        super(mailHandlerContext, fieldContextProcessor);
        this.issueAffectedByMessage = issueAffectedByMessage;
        this.customFieldManager = customFieldManager;
        this.serviceDeskManager = serviceDeskManager;
        this.mailHandlerContext = mailHandlerContext;
        // Example: a setting of "A\r\nB" yields the two patterns "A" and "B"; a lone "\n" is not a
        // separator here.
        this.splitRegexps = StringUtils.isNotBlank(mailHandlerContext.getSplitregex()) ? mailHandlerContext
                .getSplitregex().split("\r\n") : null;
        this.fieldContextProcessor = fieldContextProcessor;
        this.permissionManager = ComponentAccessor.getPermissionManager();
        this.projectManager = ComponentAccessor.getProjectManager();
        this.issueManager = issueManager;
        this.issueTransitioner = issueTransitioner;
        // An unset strategy is treated as CREATE_OR_COMMENT.
        this.processingType = (mailHandlerContext.getProcessingStrategy() == null) ? AutoReplyParams.ProcessingType.CREATE_OR_COMMENT
                : mailHandlerContext.getProcessingStrategy();
        // Stays null when no project id is configured.
        this.projectForHandler = mailHandlerContext.getProjectId() == null ? null : projectManager.getProjectObj(mailHandlerContext.getProjectId());
    }

    /** {@inheritDoc} */
    @Override
    public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
        super.init(params, errorCollector);
    }

    @Override
    protected boolean handleMessage(Message message, IssueSupportingMessageHandlerContext messageHandlerContext, Issue issue)
            throws MessagingException {
        boolean emailProcessed = false;
        logger.debug(".handleMessage() called for issue: " + issue);
        // Service desk details come from the issue's own project and are reloaded for every
        // message.
        serviceDesk = serviceDeskManager.getServiceDeskDetails(issue.getProjectId());
        logger.debug("Service Desk Details: " + serviceDesk);
        ApplicationUser senderUser = getMessageUserProcessor().getAuthorFromSender(message);
        // A null sender makes this flag false, as it does the agent and permission flags below, so
        // an unknown sender counts as neither customer nor agent.
        boolean isSenderCustomerAndReporterOrRequestParticipant = senderUser != null
                && (serviceDeskManager.isUserCustomerAndReporter(senderUser, issue, serviceDesk) || serviceDeskManager
                .isUserParticipantAndParticipantsEnabled(senderUser, issue, serviceDesk));
        boolean isSenderAgent = senderUser != null && serviceDeskManager.isUserAgent(senderUser, issue.getProjectObject());
        logger.info("Sender: " + senderUser + ", is agent: " + isSenderAgent + ", is customer/reporter or participant: "
                + isSenderCustomerAndReporterOrRequestParticipant);
        boolean hasPermissionToComment = senderUser != null && hasPermissionToComment(senderUser, issue);
        // The sender authors the comment if they may comment or are the customer-reporter or a
        // participant; otherwise the configured default reporter is used, which may be null.
        if (senderUser != null && (hasPermissionToComment || isSenderCustomerAndReporterOrRequestParticipant)) {
            this.commentAuthor = senderUser;
            logger.debug("reporter has permissions, " + commentAuthor);
        } else {
            this.commentAuthor = getDefaultReporterUser();
            logger.debug("Using default reporter, " + commentAuthor);
        }
        // Default: internal only when the sender is neither an agent nor a customer/participant.
        // An INTERNAL or PUBLIC setting overrides this. Example: an unknown sender with PUBLIC
        // gives false; an agent with no setting also gives false.
        boolean internalComment = !isSenderAgent && !isSenderCustomerAndReporterOrRequestParticipant;
        if (AutoReplyParams.ServiceDeskCommentVisibility.INTERNAL.equals(mailHandlerContext.getSdCommentVisibility())) {
            internalComment = true;
        } else if (AutoReplyParams.ServiceDeskCommentVisibility.PUBLIC.equals(mailHandlerContext.getSdCommentVisibility())) {
            internalComment = false;
        }
        logger.debug("New comment will be internal? " + internalComment);
        try {
            // The same {"internal": flag} property is registered under two entity names: a fixed
            // one and the database entity name resolved from CommentPropertyHelper. A JSON failure
            // is only logged, and the comment is still created.
            messageHandlerContext.addCommentProperty("sd.comment.property",
                    "sd.public.comment",
                    new JSONObject().put("internal", internalComment));
            messageHandlerContext.addCommentProperty(
                    ((CommentPropertyHelper) ComponentAccessor.getComponent(CommentPropertyHelper.class)).getEntityPropertyType()
                            .getDbEntityName(), "sd.public.comment",
                    new JSONObject().put("internal", internalComment));
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
        }
        // If no author was resolved, the issue's reporter acts when participants are added.
        addParticipants(message, issue, serviceDesk, (commentAuthor != null) ? commentAuthor : issue.getReporterUser());
        MessageHandler handler = getHandler();
        logger.debug("Handler to create comment: " + handler);
        // The inner handler creates the comment; its getReporter returns the commentAuthor chosen
        // above.
        emailProcessed = handler.handleMessage(message, messageHandlerContext);
        logger.debug("Email processed by handler: " + emailProcessed);
        // Post-processing needs a known sender and a comment recorded on the context; replies from
        // unknown senders skip visibility, links and transitions.
        if (emailProcessed && senderUser != null && messageHandlerContext.getCommentAdded() != null) {
            serviceDeskManager.makeCommentInternalOrPublic(messageHandlerContext.getCommentAdded(), senderUser, internalComment);
            // Public comments get wiki attachment links appended. Example: files a.png and b.pdf
            // add "\n\r\n\r[^a.png]\n\r\n\r[^b.pdf]\n\r\n\r". The comment is reloaded by id and
            // saved with false, so no update event is dispatched.
            if (!messageHandlerContext.getAttachmentNames().isEmpty() && !internalComment) {
                StringBuilder attachmentLinks = new StringBuilder("\n\r\n\r");
                for (String attachmentName : messageHandlerContext.getAttachmentNames()) {
                    attachmentLinks.append("[^").append(attachmentName).append("]\n\r\n\r");
                }
                CommentManager commentManager = ComponentAccessor.getCommentManager();
                MutableComment comment = commentManager.getMutableComment(messageHandlerContext.getCommentAdded().getId());
                comment.setBody(comment.getBody() + attachmentLinks.toString());
                commentManager.update(comment, false);
            }
            // A customer or participant without comment permission triggers the action keyed
            // "sdWFCustomerToWFSupport", and an agent with permission triggers
            // "sdWFSupportToWFCustomer". Other senders cause no transition. The default reporter
            // acts in both cases.
            if (!hasPermissionToComment && isSenderCustomerAndReporterOrRequestParticipant) {
                issueTransitioner.transitionIssue(messageHandlerContext.getIssueAffected(),
                        "sd.action.key",
                        "sdWFCustomerToWFSupport", getDefaultReporterUser());
            } else if (hasPermissionToComment && isSenderAgent) {
                issueTransitioner.transitionIssue(messageHandlerContext.getIssueAffected(),
                        "sd.action.key",
                        "sdWFSupportToWFCustomer", getDefaultReporterUser());
            }
        }
        // The customer is created after the comment, so the comment itself was authored by the
        // default reporter; the new user is only logged here.
        if (senderUser == null && serviceDesk.isOpenForPublicSignup()) {
            logger.debug("Public signup, creating new customer");
            ApplicationUser newCustomer = createServiceDeskCustomerForSender(message);
            logger.debug("New customer created: " + newCustomer);
        }
        return emailProcessed;
    }

    /**
     * Uses the first address the lowercased sender set yields. Any exception, including one thrown
     * by createNewCustomer, is logged as a warning and null is returned.
     */
    private ApplicationUser createServiceDeskCustomerForSender(Message message) {
        ApplicationUser customerCreated = null;
        try {
            Set<String> senders = MailUtil.getSendersInLowerCase(message);
            if (!senders.isEmpty()) {
                String senderEmailAddress = senders.iterator().next();
                customerCreated = serviceDeskManager.createNewCustomer(senderEmailAddress, mailHandlerContext.getProjectId(),
                        mailHandlerContext.getCustomerCreatedTemplateId());
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return customerCreated;
    }

    /**
     * Only MutableIssue instances are handled; any other issue returns without adding anyone.
     */
    private void addParticipants(Message message, Issue issue, ServiceDeskDetails serviceDesk, ApplicationUser actingUser) {
        if (!(issue instanceof MutableIssue)) {
            return;
        }
        HashSet<String> allRecipientEmailAddresses = MailUtil.getEmailAddresses(message, MimeMessage.RecipientType.TO,
                MimeMessage.RecipientType.CC);
        // The exclusion setting is a CRLF-separated list, lowercased and then removed from the
        // To/Cc addresses ignoring case. Example: "X\r\nY" removes "x" and "y".
        Set<String> excludeEmails = (StringUtils.isNotBlank(mailHandlerContext.getExcludeEmailsRegex())) ? new HashSet<String>(
                Arrays.asList(mailHandlerContext.getExcludeEmailsRegex().toLowerCase().split("\r\n"))) : new HashSet<String>();
        CollectionUtils.removeAllIgnoreCase(allRecipientEmailAddresses, excludeEmails);
        MutableIssue mutableIssue = (issue instanceof MutableIssue) ? (MutableIssue) issue : issueManager.getIssueObject(issue
                .getId());
        Collection<ApplicationUser> participantsAddedToIssue = serviceDeskManager.addParticipantsInIssue(mutableIssue,
                serviceDesk, allRecipientEmailAddresses, actingUser, mailHandlerContext.getCustomerCreatedTemplateId());
        // The issue is saved without dispatching an event, and the participant email is sent, only
        // when at least one participant was actually added.
        if (participantsAddedToIssue != null && !participantsAddedToIssue.isEmpty()) {
            issueManager.updateIssue(actingUser, mutableIssue, EventDispatchOption.DO_NOT_DISPATCH, false);
            serviceDeskManager.sendParticipantAddedEmail(issue, serviceDesk, participantsAddedToIssue, actingUser,
                    mailHandlerContext.getParticipantAddedTemplateId());
        }
    }

    @Override
    protected Issue lookupIssueUponFieldRules(Message message) throws MessagingException {
        return issueAffectedByMessage;
    }

    private boolean hasPermissionToComment(ApplicationUser senderUser, Issue issue) {
        // Checks ADD_COMMENTS against the specific issue, not just its project.
        return permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, issue, senderUser);
    }

    /**
     * A new handler is built on each call. Both variants report comment permission as granted,
     * because handleMessage has already chosen the author. Both are pinned to
     * issueAffectedByMessage and take their reporter from commentAuthor.
     */
    private MessageHandler getHandler() {
        MessageHandler handler = null;
        if (splitRegexps != null && splitRegexps.length > 0) {
            handler = new RegexSupportingCreateOrCommentHandler(splitRegexps, mailHandlerContext, fieldContextProcessor) {

                @Override
                protected boolean reporterHasCommentIssuePermission(Issue issue, ApplicationUser reporterUser) {
                    return true;
                }

                @Override
                protected Issue getAssociatedIssue(Message message) {
                    return issueAffectedByMessage;
                }

                @Override
                protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {
                    return commentAuthor != null ? commentAuthor : super.getReporter(message, context);
                }
            };
        } else {
            handler = new ReporterResolvingCreateOrCommentHandler(fieldContextProcessor, mailHandlerContext) {

                @Override
                protected boolean reporterHasCommentIssuePermission(Issue issue, ApplicationUser reporterUser) {
                    return true;
                }

                @Override
                protected Issue getAssociatedIssue(Message message) {
                    return issueAffectedByMessage;
                }

                @Override
                protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {
                    return commentAuthor != null ? commentAuthor : super.getReporter(message, context);
                }
            };
        }
        // The inner handler is initialised with this handler's inherited params and
        // errorCollector.
        handler.init(params, errorCollector);
        return handler;
	}

}
