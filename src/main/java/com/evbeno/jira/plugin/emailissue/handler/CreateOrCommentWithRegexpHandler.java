/*
 * Creates or comments depending on whether the base class found an issue. With no issue, the
 * message goes to one delegate; with an existing issue it goes to another, which uses the
 * CRLF-split regex patterns when that setting is not blank. When no patterns are configured, both
 * delegates are reporter-resolving create-or-comment handlers.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;

/**
 * Create or comment issues .
 */
public class CreateOrCommentWithRegexpHandler extends AbstractMailHandler {


    final private MessageHandler createHandler;
    final private MessageHandler commentHandler;
    final private IssueLinkManager issueLinkManager;


    public CreateOrCommentWithRegexpHandler(AutoReplyParams mailHandlerContext, IssueLinkManager issueLinkManager,
                                            FieldContextProcessor fieldContextProcessor) {
        super(mailHandlerContext, fieldContextProcessor);
        this.issueLinkManager = issueLinkManager;
        // The no-issue delegate is always the plain reporter-resolving one, whatever the regex
        // setting holds.
        this.createHandler = new ReporterResolvingCreateOrCommentHandler(fieldContextProcessor, mailHandlerContext);
        // For example, two lines of patterns give a two-element array, and a blank setting gives
        // null.
        final String[] regex = StringUtils.isNotBlank(this.mailHandlerContext.getSplitregex()) ? this.mailHandlerContext.getSplitregex().split("\r\n") : null;

        this.commentHandler = regex == null ? new ReporterResolvingCreateOrCommentHandler(fieldContextProcessor, mailHandlerContext)
                : new RegexSupportingCreateOrCommentHandler(regex, this.mailHandlerContext, fieldContextProcessor);

    }

    @Override
    public void init(Map<String, String> stringStringMap, MessageHandlerErrorCollector messageHandlerErrorCollector) {
        super.init(stringStringMap, messageHandlerErrorCollector);
        this.createHandler.init(stringStringMap, messageHandlerErrorCollector);

        // Both delegates are initialised after the base, which stores the params used for
        // default-reporter lookups.
        this.commentHandler.init(stringStringMap, messageHandlerErrorCollector);
    }


    @Override
    public boolean handleMessage(Message message, IssueSupportingMessageHandlerContext messageHandlerContext, Issue issue) throws MessagingException {


        if (issue == null) {
            return this.createHandler.handleMessage(message, messageHandlerContext);
        } else {
            // There is no create-or-link branching here: any found issue goes straight to the
            // comment delegate.
            return this.commentHandler.handleMessage(message, messageHandlerContext);
        }

    }

}
