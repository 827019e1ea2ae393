/*
 * Passes every email to a single ReporterResolvingCreateIssueHandler delegate. When the base class
 * found an existing issue and a valid link type is configured, it then links the issue the
 * delegate recorded as affected to the found one. The link source is read back from the shared
 * context after the delegate reports success.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Create a new issue and a link with issue resolved by converter
 */
public class CreateAndLinkHandler extends AbstractMailHandler implements JETIMailHandler {


    final private MessageHandler delegatingHandler;
    final private IssueLinkManager issueLinkManager;
    /**
     * Fetched from ComponentAccessor at construction, unlike the link manager, which is passed in.
     */
    private final IssueLinkTypeManager issueLinkTypeManager = (IssueLinkTypeManager) ComponentAccessor.getComponent(IssueLinkTypeManager.class);

    public CreateAndLinkHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
                                FieldContextProcessor fieldContextProcessor) {
        super(mailHandlerContext, fieldContextProcessor);
        this.issueLinkManager = issueLinkManager;

        this.delegatingHandler = new ReporterResolvingCreateIssueHandler(fieldContextProcessor, mailHandlerContext);

    }

    @Override
    public void init(Map<String, String> stringStringMap, MessageHandlerErrorCollector messageHandlerErrorCollector) {
        super.init(stringStringMap, messageHandlerErrorCollector);
        delegatingHandler.init(stringStringMap, messageHandlerErrorCollector);
    }


    @Override
    public boolean handleMessage(Message message, IssueSupportingMessageHandlerContext messageHandlerContext, Issue issue) throws MessagingException {

        // With no existing issue there is nothing to link to, so only the delegate runs.
        if (issue == null) {
            return delegatingHandler.handleMessage(message, messageHandlerContext);
        } else if (!processingType.isLinkEnabled() || mailHandlerContext.getLinkType() == null || mailHandlerContext.getLinkType() <= 0 ||
                issueLinkTypeManager.getIssueLinkType(mailHandlerContext.getLinkType()) == null) {
            // not supported, default handler
            return delegatingHandler.handleMessage(message, messageHandlerContext);
        } else {

            // Reached only when the processing type allows links and the configured link type id
            // is positive and resolves to a link type; if any check fails, the branch above runs
            // the delegate without linking.
            boolean result = delegatingHandler.handleMessage(message, messageHandlerContext);

            if (result) {
                Issue issueCreated = messageHandlerContext.getIssueAffected();
                if (issueCreated != null && issue != null) {
                    try {
                        // Links from the affected issue to the found one with sequence 10, acting
                        // as the affected issue's reporter; a CreateException is only logged, so
                        // the email still counts as processed.
                        this.issueLinkManager.createIssueLink(issueCreated.getId(),
                                issue.getId(),
                                mailHandlerContext.getLinkType(), 10L, issueCreated.getReporter());
                    } catch (CreateException e) {
                        logger.error(e.getMessage(), e);

                    }


                }
            }

            return result;
        }

    }

}
