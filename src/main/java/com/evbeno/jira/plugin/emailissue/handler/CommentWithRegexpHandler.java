/*
 * Comments on an email's issue only when the base class has found one, passing the message to a
 * delegate that is chosen once from the split-regex setting; emails with no matching issue are
 * left unprocessed.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;

/**
 * Adds comment to issues
 */
public class CommentWithRegexpHandler extends AbstractMailHandler implements JETIMailHandler {


    final private MessageHandler delegatingHandler;

    public CommentWithRegexpHandler(AutoReplyParams mailHandlerContext, FieldContextProcessor fieldContextProcessor) {
        super(mailHandlerContext, fieldContextProcessor);
        // The setting holds one pattern per CRLF-separated line, so two lines give a two-element
        // array; a blank setting gives null and selects the plain reporter-resolving delegate.
        final String[] regex = StringUtils.isNotBlank(this.mailHandlerContext.getSplitregex()) ? this.mailHandlerContext.getSplitregex().split("\r\n") : null;

        this.delegatingHandler = regex == null ? new ReporterResolvingCreateOrCommentHandler(fieldContextProcessor, mailHandlerContext) :
                new RegexSupportingCreateOrCommentHandler(regex, this.mailHandlerContext, fieldContextProcessor);


    }

    @Override
    public void init(Map<String, String> stringStringMap, MessageHandlerErrorCollector messageHandlerErrorCollector) {
        super.init(stringStringMap, messageHandlerErrorCollector);
        // The delegate is a separate handler, so it needs the same params and error collector
        // before it can process mail.
        delegatingHandler.init(stringStringMap, messageHandlerErrorCollector);
    }


    @Override
    public boolean handleMessage(Message message, IssueSupportingMessageHandlerContext messageHandlerContext, Issue issue) throws MessagingException {

        // only comment on issue, dont create
        if (issue != null) {
            // default handler
            return delegatingHandler.handleMessage(message, messageHandlerContext);
        } else {
            // Returning false marks the message as unprocessed, so the base class fires no event.
            return false;
        }

    }

}
