/*
 * Routes an email by the issue the base class found. With no issue, the create delegate runs; with
 * an issue that passes the comment check, the comment delegate runs. Otherwise the create delegate
 * makes a new issue, and when a valid link type is configured that issue is linked to the found
 * one. The comment check is a JQL criterion tested against the found issue, and it applies only
 * when the processing type enables it and the criterion is not blank. Both delegates share the
 * context, and the created issue is read back from it for linking.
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
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;

/**
 * Create or comment issues . If comment criteria does not match, create an issue and link
 */
public class CreateOrCommentOrLinkHandler extends AbstractMailHandler {


    final private MessageHandler createHandler;
    final private MessageHandler commentHandler;
    final private IssueLinkManager issueLinkManager;
    final private IssueSearcher issueSearcher;
    private final IssueLinkTypeManager issueLinkTypeManager;


    public CreateOrCommentOrLinkHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
                                        IssueSearcher issueSearcher, FieldContextProcessor fieldContextProcessor) {
        super(mailHandlerContext, fieldContextProcessor);
        this.issueLinkManager = issueLinkManager;
        this.createHandler = new ReporterResolvingCreateIssueHandler(fieldContextProcessor, mailHandlerContext);
        this.issueSearcher = issueSearcher;
        this.issueLinkTypeManager = (IssueLinkTypeManager) ComponentAccessor.getComponent(IssueLinkTypeManager.class);


        // Splits the same way as the other handlers, one pattern per CRLF line; a blank setting
        // yields null, which selects the plain reporter-resolving comment delegate.
        final String[] regex =
                StringUtils.isNotBlank(this.mailHandlerContext.getSplitregex()) ? this.mailHandlerContext.getSplitregex().split("\r\n") : null;
        this.commentHandler =
                regex == null ? new ReporterResolvingCreateOrCommentHandler(fieldContextProcessor, mailHandlerContext) : new RegexSupportingCreateOrCommentHandler(regex, this.mailHandlerContext,
                        this.fieldContextProcessor);

    }

    @Override
    public void init(Map<String, String> stringStringMap, MessageHandlerErrorCollector messageHandlerErrorCollector) {
        super.init(stringStringMap, messageHandlerErrorCollector);
        // Each delegate is a separate handler, so it gets the same params and error collector
        // here.
        this.createHandler.init(stringStringMap, messageHandlerErrorCollector);
        this.commentHandler.init(stringStringMap, messageHandlerErrorCollector);
    }


    @Override
    public boolean handleMessage(Message message, IssueSupportingMessageHandlerContext messageHandlerContext, Issue issue) throws MessagingException {

        // only create or comment
        if (issue == null) {
            return this.createHandler.handleMessage(message, messageHandlerContext);
        } else if (!this.processingType.isCommentCriteriaEnabled() || StringUtils.isBlank(mailHandlerContext.getCommentCriteria())) {
            // When the criterion is disabled or blank, every found issue is commented on.
            return this.commentHandler.handleMessage(message, messageHandlerContext);
        } else if (this.issueSearcher.issueMatchesJQLWithoutReindexing(mailHandlerContext.getCommentCriteria(), issue, true)) {
            // The criterion is tested against the found issue only, and a match keeps the comment
            // path.
            return this.commentHandler.handleMessage(message, messageHandlerContext);
        } else {
            // create and link
            if (!this.processingType.isLinkEnabled() || this.mailHandlerContext.getLinkType() == null || this.mailHandlerContext.getLinkType() <= 0 ||
                    this.issueLinkTypeManager.getIssueLinkType(this.mailHandlerContext.getLinkType()) == null) { // not supported, default handler
                // If the criterion fails and linking is disabled or the link type id is invalid, a
                // new issue is still created, just without a link.
                return this.createHandler.handleMessage(message, messageHandlerContext);
            } else {

                boolean result = this.createHandler.handleMessage(message, messageHandlerContext);

                if (result) {
                    Issue issueCreated = messageHandlerContext.getIssueAffected();
                    if (issueCreated != null && issue != null) {
                        try {
                            // The new issue is the link source and the found one the target, with
                            // sequence 10 and the new issue's reporter as acting user; a
                            // CreateException is logged and the create result is kept.
                            this.issueLinkManager.createIssueLink(issueCreated.getId(),
                                    issue.getId(),
                                    this.mailHandlerContext.getLinkType(), 10L, issueCreated.getReporter());
                        } catch (CreateException e) {
                            logger.error(e.getMessage(), e);

                        }


                    }
                }

                return result;
            }
        }

    }


}
