package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskDetails;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManagerImpl;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;
import com.evbeno.jira.plugin.emailissue.mail.EmailBean;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;
import com.evbeno.jira.plugin.emailissue.template.MailTemplateManager;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * ServiceDeskHandler is used when a context handler knows about a service desks. It will check if content is allowed to be modified then
 * decide what handler delegate will process the message.
 *
 * A distinct handler is supplied depending on mode and outcome.
 *
 */
public class ServiceDeskHandler extends AbstractMailHandler {
    /**
     * The mail handler decides here whether a message goes to a Service Desk delegate or a
     * fallback delegate. The delegate then creates an issue or comments on an existing one.
     */
    private Logger logger = Logger.getLogger(getClass());
    private final IssueLinkManager issueLinkManager;
    private final IssueSearcher issueSearcher;
    private final ServiceDeskManager serviceDeskManager;
    private final ProjectManager projectManager;
    private final ProjectRoleManager projectRoleManager;
    private final PermissionManager permissionManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final Project projectForHandler;
    private final MailTemplateManager mailTemplateManager;
    private final CustomFieldManager customFieldManager;
    private final IssueTransitioner issueTransitioner;

    // used to communicate which issue was found by the message
    private Issue issueAffectedByMessage;
    private ServiceDeskDetails serviceDesk;

    public ServiceDeskHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager, IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor, final MailTemplateManager mailTemplateManager, final IssueTransitioner issueTransitioner, ActiveObjects ao) {
        super(mailHandlerContext, fieldContextProcessor);
        this.mailTemplateManager = mailTemplateManager;
        issueLinkTypeManager = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
        permissionManager = ComponentAccessor.getPermissionManager();

        // FIXME: dependency injection, caching, etc.
        projectManager = ComponentAccessor.getProjectManager();
        projectRoleManager = ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
        serviceDeskManager = new ServiceDeskManagerImpl(ComponentAccessor.getProjectManager(), ComponentAccessor.getOfBizDelegator(), ComponentAccessor.getPluginAccessor(), projectRoleManager, ao, ComponentAccessor.getComponentOfType(UserService.class));
        this.issueLinkManager = issueLinkManager;
        this.issueSearcher = issueSearcher;
        // This stays null when no project ID is configured. Every sender then falls back to the
        // default reporter in lookupIssueUponFieldRules.
        projectForHandler = mailHandlerContext.getProjectId() == null ? null : projectManager.getProjectObj(mailHandlerContext.getProjectId());
        customFieldManager = ComponentAccessor.getCustomFieldManager();
        this.issueTransitioner = issueTransitioner;
    }

    /**
     * Created in the 'commentHandler' phase. Will be created if one cannot be found and service desk in play
     *
     * @param message The message to process
     * @param messageHandlerContext The service desk message handler context
     * @param issue This is pre-resolved by the 'commentHandler' lookup based on the leading email subject.
     * @return whether the delegate handler processed the message
     * @throws MessagingException
     */
    @Override
    public boolean handleMessage(Message message, IssueSupportingMessageHandlerContext messageHandlerContext, Issue issue) throws MessagingException {
        logger.debug(".handleMessage() called: " + (message != null ? message.getSubject() : "null message"));
        logger.info("Issue for message: " + message.getSubject() + ": " + issue);

        MessageHandler handler = null;
        boolean messageProcessed = false;

        // Set before the delegate is built. The fallback delegates read this field back through
        // getAssociatedIssue while they handle the message.
        issueAffectedByMessage = issue;

        // Uses the found issue's project when there is one, otherwise the configured project. A
        // null result sends the message to the fallback branch.
        serviceDesk = this.serviceDeskManager.getServiceDeskDetails(issue == null ? mailHandlerContext.getProjectId() : issue.getProjectId());

        logger.debug("Service Desk Details. " + serviceDesk);


        // don't have service desk information, no project ? or issue resolving to different project, we'll use non-strict handling
        if (mailHandlerContext.getIssueTypeId() == null || mailHandlerContext.getProjectId() == null || serviceDesk == null || (issue != null && !mailHandlerContext.getProjectId().equals(issue.getProjectId()))) {
            // Fallback is used when the issue type or project is not configured, when no service
            // desk exists, or when the found issue belongs to another project.
            handler = createFallbackHandler(issue);
            handler.init(this.params, this.errorCollector);
            logger.debug("Using fallback handler: " + handler);

            messageProcessed = handler.handleMessage(message, messageHandlerContext);
        }
        else {
            handler = createServiceDeskHandler(issue, serviceDesk);
            logger.debug("Using handler: " + handler);

            handler.init(this.params, this.errorCollector);
            messageProcessed = handler.handleMessage(message, messageHandlerContext);
        }

        logger.debug("Message processed: " + messageProcessed);

        // A link is made only when the delegate affected an issue other than the one found. The
        // link type must also be positive and resolve to an existing type.
        if (messageProcessed && messageHandlerContext.getIssueAffected() != null && issue != null && !messageHandlerContext.getIssueAffected().getId().equals(issue.getId()) && processingType.isLinkEnabled()
                && mailHandlerContext.getLinkType() != null && mailHandlerContext.getLinkType() > 0 && issueLinkTypeManager.getIssueLinkType(mailHandlerContext.getLinkType()) != null) {
            // new issue so we can create a link to the affected issue if it exists
            issueAffectedByMessage = messageHandlerContext.getIssueAffected();

            try {
                // Links from the affected issue to the found issue, acting as the affected issue's
                // reporter. The 10 is passed as the link sequence.
                issueLinkManager.createIssueLink(issueAffectedByMessage.getId(), issue.getId(), mailHandlerContext.getLinkType(), 10l, issueAffectedByMessage.getReporter());
                logger.debug("Issue linked to: " + issueAffectedByMessage);
            } catch (CreateException e) {
                // A failed link is only logged, and the message still counts as processed.
                logger.error(e.getMessage(), e);
            }
        }

        return messageProcessed;
    }

    /**
     * Looks up the issue based on the field rule lookups and messageHandler context from CommentHandler
     *
     * @param message the incoming message
     * @return the issue found by the field rules, or null
     * @throws MessagingException
     */
    @Override
    protected Issue lookupIssueUponFieldRules(Message message) throws MessagingException {
        // The acting user is the logged-in user, then the sender's resolved author. The default
        // reporter replaces that user when neither exists, when no project is configured, or when
        // the user cannot browse the project.
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        if (user == null)
            user = getMessageUserProcessor().getAuthorFromSender(message);

        // can the user browse project
        if (user == null || projectForHandler == null || !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, projectForHandler, user))
            user = getDefaultReporter();

        // Project and issue type always come from the handler configuration, never from field
        // rules.
        final Issue issue = fieldContextProcessor.lookupIssue(mailHandlerContext.getProjectId(), mailHandlerContext.getIssueTypeId(), new EmailBean(message), user);

        logger.debug("Lookup Rule found issue: " + issue);

        return issue;
    }

    /**
     * Based on service desk requirements, fallback is to check reporter is in the allowed list of reporters for the given project. We know
     * that we have a project as this mailHandler context will only be called when we have a project key. This mailhandler is special in that
     * field rules that determine project key are not considered.
     *
     * @param issue An issue found that will receive the message if identified
     * @param serviceDeskDetails The service desk details
     * @return the handler that creates a new issue or comments on the given one
     */
    private MessageHandler createServiceDeskHandler(Issue issue, ServiceDeskDetails serviceDeskDetails) {
        MessageHandler handler = null;

        // With no issue a new request is created. If comment criteria are enabled and non-blank,
        // an issue not matching that JQL also gets a new request instead of a comment.
        if (issue == null)
            handler = new ServiceDeskCreateIssueHandler(serviceDeskDetails, mailHandlerContext, serviceDeskManager, projectRoleManager, projectManager);
        else if (processingType.isCommentCriteriaEnabled() && !StringUtils.isBlank(mailHandlerContext.getCommentCriteria()) && !issueSearcher.issueMatchesJQLWithoutReindexing(mailHandlerContext.getCommentCriteria(), issue, true)) {
            // comment criteria is set, but doesn't match, so we'll create a new issue in this case.
            handler = new ServiceDeskCreateIssueHandler(serviceDeskDetails, mailHandlerContext, serviceDeskManager, projectRoleManager, projectManager);
        }
        else {
            // we'll work on the assumption that everyone fetched (or created) will be in the service desk according to our lookup
            // based on field rules.
            handler = new ServiceDeskCommentHandler(issue, mailHandlerContext, fieldContextProcessor, serviceDeskManager, ComponentAccessor.getCustomFieldManager(), issueTransitioner, ComponentAccessor.getIssueManager());
        }

        return handler;
    }


    /**
     * Builds the delegate for non-strict handling. It follows the same create-or-comment rules,
     * but the reporter is resolved through field rules and fallbacks.
     */
    private MessageHandler createFallbackHandler(Issue issue) {
        MessageHandler handler = null;

        if (issue == null) {
            // not in strict mode means let's make sure the reporter is resolved with field rules and fallbacks
            handler = new ReporterResolvingCreateIssueHandler(fieldContextProcessor, mailHandlerContext);
        }
        else if (processingType.isCommentCriteriaEnabled() && !StringUtils.isBlank(mailHandlerContext.getCommentCriteria()) && !issueSearcher.issueMatchesJQLWithoutReindexing(mailHandlerContext.getCommentCriteria(), issue, true)) {
            // comment criteria is set, but doesn't match, so we'll create a new issue in this case.
            handler = new ReporterResolvingCreateIssueHandler(fieldContextProcessor, mailHandlerContext);
        }
        else {
            // Only CRLF separates patterns, so "a\r\nb" gives two patterns while "a\nb" stays one.
            // A blank setting gives null and selects the non-regex handler.
            String[] regex = StringUtils.isNotBlank(mailHandlerContext.getSplitregex()) ? mailHandlerContext.getSplitregex().split("\r\n") : null;


            if (regex == null) {
                // Returns the issue stored by handleMessage instead of resolving one from the
                // message.
                handler = new ReporterResolvingCreateOrCommentHandler(fieldContextProcessor, mailHandlerContext) {
                    @Override
                    protected Issue getAssociatedIssue(Message message) {
                        return ServiceDeskHandler.this.issueAffectedByMessage;
                    }
                };
            }
            else {
                // Returns the same stored issue as the non-regex branch. The patterns only affect
                // how the message body is split.
                handler = new RegexSupportingCreateOrCommentHandler(regex, mailHandlerContext, fieldContextProcessor) {
                    @Override
                    protected Issue getAssociatedIssue(Message message) {
                        return ServiceDeskHandler.this.issueAffectedByMessage;
                    }
                };
            }
        }

        handler.init(params, errorCollector);

        return handler;
    }

}
