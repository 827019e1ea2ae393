/*
 * Base for the plugin's mail handlers: it finds the issue an email refers to, lets a subclass
 * decide what to do with the message, then dispatches a configured issue event for the issue the
 * subclass records as affected. The lookup tries the subject first, then the In-Reply-To thread
 * unless the current context says to ignore headers, then, if enabled, the field rules of the
 * configured project and issue type. init must run before handling, because the default-reporter
 * lookups read the params map it stores. The public handleMessage is final, so every subclass goes
 * through the same lookup, wrapping and event steps.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.IssueEventBundleFactory;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.ServiceUtils;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.mail.MailUtils;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;
import com.evbeno.jira.plugin.emailissue.mail.EmailBean;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractMailHandler implements MessageHandler, JETIMailHandler {

    /**
     * Created with getClass(), so entries are logged under the concrete subclass's name rather
     * than this base class.
     */
    protected Logger logger = Logger.getLogger(getClass());


    protected final AutoReplyParams mailHandlerContext;


    protected final AutoReplyParams.ProcessingType processingType;

    protected final FieldContextProcessor fieldContextProcessor;

    private final EventTypeManager eventTypeManager = ComponentAccessor.getEventTypeManager();
    private final IssueEventManager issueEventManager = ComponentAccessor.getIssueEventManager();
    private final UserKeyService userKeyService = ComponentAccessor.getUserKeyService();
    protected Map<String, String> params;
    protected MessageHandlerErrorCollector errorCollector;
    protected String reporteruserName;

    protected AbstractMailHandler(AutoReplyParams mailHandlerContext, FieldContextProcessor fieldContextProcessor) {
        super();
        this.mailHandlerContext = mailHandlerContext;
        this.fieldContextProcessor = fieldContextProcessor;

        // A missing strategy falls back to CREATE_OR_COMMENT, so processingType is never null for
        // subclasses that call isLinkEnabled or isCommentCriteriaEnabled on it.
        processingType = mailHandlerContext.getProcessingStrategy() == null
                ? AutoReplyParams.ProcessingType.CREATE_OR_COMMENT : mailHandlerContext.getProcessingStrategy();

    }


    /**
     * @return the mailHandlerContext
     */
    public AutoReplyParams getMailHandlerContext() {
        return mailHandlerContext;
    }

    /**
     * @return the processingType
     */
    public AutoReplyParams.ProcessingType getProcessingType() {
        return processingType;
    }

    protected Issue getIssueFromMessage(Message message) throws MessagingException {

        Issue issue = null;
        // Attempt to determine the issue from the email subject
        String subject = message.getSubject();

        issue = ServiceUtils.findIssueObjectInString(subject);
        if (issue == null) {
            // Attempt to find the affected issue by the unique identifier found in the In-Reply-To header
            logger.debug("Issue Key not found in subject '" + subject + "'. Inspecting the in-reply-to message ID.");
            // The thread lookup is skipped only when a current context exists and its ignore flag
            // is exactly Boolean.TRUE; an absent context or a null flag still allows it.
            if (!MailHandlerContext.currentContext().isPresent() ||
                    !Boolean.TRUE.equals(MailHandlerContext.currentContext().get().getIgnoreIssueInHeader())) {
                issue = ComponentAccessor.getMailThreadManager().getAssociatedIssueObject(message);
            }
        }

        // Field-rule lookup is the last resort and runs only when both earlier lookups found
        // nothing and the override flag is TRUE.
        if (issue == null && mailHandlerContext != null && Boolean.TRUE.equals(mailHandlerContext.getOverrideIssueLookup())) {
            issue = lookupIssueUponFieldRules(message);
        }

        return issue;
    }

    /**
     * utilise user or find one from mail
     */
    protected Issue lookupIssueUponFieldRules(Message message) throws MessagingException {

        Issue issue = null;

        // The acting user for the field lookup is picked in this order: the configured handler
        // user key, the logged-in user, the sender's Jira account, then the reporteruserkey
        // parameter; it can still be null if every step finds no one.
        ApplicationUser user = null;

        // use mailhadler user
        if (StringUtils.isNotBlank(mailHandlerContext.getMailHandlerUser())) {
            user = ApplicationUsers.byKey(mailHandlerContext.getMailHandlerUser());
        }

        // otherwise current logged-in user
        if (user == null) {
            user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        }


        // otherwise extract from message
        if (user == null) {
            ApplicationUser reporter = getMessageUserProcessor().getAuthorFromSender(message);
            if (reporter == null) {
                // This reads params, so this path throws a NullPointerException if init has not
                // been called yet.
                reporter = getDefaultReporter();
            }

            user = reporter;
        }

        issue =
                fieldContextProcessor.lookupIssue(mailHandlerContext.getProjectId(), mailHandlerContext.getIssueTypeId(), new EmailBean(message), user);

        return issue;
    }

    protected MessageUserProcessor getMessageUserProcessor() {
        return (MessageUserProcessor) ComponentAccessor.getComponent(MessageUserProcessor.class);
    }

    @Override
    public final boolean handleMessage(final Message message, final MessageHandlerContext messageHandlerContext) throws MessagingException {

        boolean emailProcessed = false;
        try {
            final Issue issue = getIssueFromMessage(message);
            // Reuses the caller's context when it already tracks the affected issue; otherwise it
            // wraps that context with the message so the subclass and its delegates can record the
            // issue they act on. The local name shadows the mailHandlerContext field, which is why
            // the event call uses this.mailHandlerContext.
            final IssueSupportingMessageHandlerContext mailHandlerContext = messageHandlerContext instanceof IssueSupportingMessageHandlerContext ?
                    (IssueSupportingMessageHandlerContext) messageHandlerContext : new IssueSupportingMessageHandlerContext(messageHandlerContext, message);
            emailProcessed = handleMessage(message, mailHandlerContext, issue);
            // The event fires only when the message was processed and an affected issue was
            // recorded; a handler that returns false fires nothing.
            if (emailProcessed && mailHandlerContext.getIssueAffected() != null) {
                fireEvent(this.mailHandlerContext, mailHandlerContext.getIssueAffected());
            }
            return emailProcessed;
        } catch (Exception e) {
            this.logger.error("Error occured, handler continuous: " + e.getMessage(), e);
            // Every exception, including a MessagingException from the subclass, is logged and
            // rethrown as a new MessagingException with the original as its cause.
            throw new MessagingException(e.getLocalizedMessage(), e);
        }


    }


    protected abstract boolean handleMessage(Message message, IssueSupportingMessageHandlerContext messageHandlerContext, Issue issue) throws MessagingException;

    private void fireEvent(AutoReplyParams autoReplyParams, Issue issue) {
        // Events are raised as the logged-in user, or as the issue's reporter when no one is
        // logged in.
        final ApplicationUser actingUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        try {
            // If no event id is configured there is no event type, and nothing is dispatched.
            final EventType eventType = autoReplyParams.getEventOnEmail() == null ? null

                    : eventTypeManager.getEventType(autoReplyParams.getEventOnEmail());
            if (eventType != null && issue != null) {
                // dispatch the configured event for the affected issue
                final IssueEventBundleFactory bundleFactory = (IssueEventBundleFactory) ComponentAccessor.getComponent(IssueEventBundleFactory.class);
                final IssueEventBundle eventBundle = bundleFactory.wrapInBundle(new IssueEvent(issue, new HashMap(), actingUser == null ? issue.getReporter() : actingUser, eventType.getId(), true));
                this.issueEventManager.dispatchEvent(eventBundle);
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the lookup or the dispatch is ignored, so it never
            // reaches the caller or changes the result handleMessage already computed.
            ;
        }
    }


    protected String getEmailBody(Message message) throws MessagingException {
        return MailUtils.getBody(message);
    }

    /**
     * Returns the user for the reporteruserkey parameter, or null when that key is absent or
     * matches no user.
     */
    protected ApplicationUser getDefaultReporter() {
        String reporteruserKey = params.get("reporteruserkey");
        ApplicationUser reporter = reporteruserKey == null ? null : ApplicationUsers.byKey(reporteruserKey);
        return reporter;
    }


    /**
     * Resolves the user the same way as getDefaultReporter.
     */
    protected ApplicationUser getDefaultReporterUser() {
        String reporteruserKey = params.get("reporteruserkey");
        ApplicationUser reporter = reporteruserKey == null ? null : ApplicationUsers.byKey(reporteruserKey);
        return reporter;
    }


    @Override
    public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
        this.params = params;
        this.errorCollector = errorCollector;
        if (params.containsKey("reporterusername")) {
            reporteruserName = params.get("reporterusername");
        }
        // This check runs after the reporterusername one, so when both parameters are set the name
        // derived from the key wins.
        if (params.containsKey("reporteruserkey")) {
            final String reporterUserKey = params.get("reporteruserkey");
            reporteruserName = userKeyService.getUsernameForKey(reporterUserKey);
        }
    }


}
