/*
 * Routes each incoming mail to a comment step or a create step. It first drops automatic mail,
 * then looks for the issue by a key in the subject, falling back to the mail thread. When an issue
 * is found it delegates to a full or a quote-stripping comment handler, chosen by stripquotes.
 * Otherwise it delegates to an issue-creating handler. Each delegate is an anonymous subclass that
 * calls back into this handler for the reporter, user processor, body and thread lookup, so
 * overriding those here also changes the delegate.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Comments on the issue a mail belongs to (key in the subject, else the mail thread), and creates
 * an issue in the configured project and issue type when there is none. With the stripquotes
 * parameter set, quoted text is left out of comments.
 */
public class CreateOrCommentHandler extends MessageHandlerSupport {

    protected final ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();

    /**
     * The stripquotes parameter as given: null or "false" keeps quoted text in comments.
     */
    protected String stripquotes;

    @Override
    public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
        super.init(params, errorCollector);
        // Kept raw and untrimmed: only a value equal to "false", ignoring case, keeps quoted text.
        // For example "FALSE" keeps quotes, while "no" or "" strips them.
        stripquotes = params.get(KEY_STRIPQUOTES);
    }

    /**
     * The returned flag is the one of the comment or create step that ran: true when the mail was
     * processed and may be removed.
     */
    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        // Returning deleteEmail lets the mailbox service remove the skipped mail when that
        // parameter is "true", and otherwise leave it in place.
        if (!canHandleMessage(message, context.getMonitor())) {
            return deleteEmail;
        }
        // The subject key wins over the thread headers.
        final Issue issue = findIssueForMessage(message);
        if (issue != null) {
            log.debug("Issue '" + issue.getKey() + "' found for email '" + message.getSubject() + "'.");
            // Null or "false" gives FullCommentHandler; any other value gives
            // NonQuotedCommentHandler.
            final FullCommentHandler commentHandler = stripquotes != null && !"false".equalsIgnoreCase(stripquotes)
                    ? new NonQuotedCommentHandler() {
                        @Override
                        protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {
                            return CreateOrCommentHandler.this.getReporter(message, context);
                        }

                        @Override
                        protected MessageUserProcessor getMessageUserProcessor() {
                            return CreateOrCommentHandler.this.getMessageUserProcessor();
                        }

                        @Override
                        protected String getEmailBody(Message message) throws MessagingException {
                            return CreateOrCommentHandler.this.getEmailBody(message);
                        }

                        // The delegate repeats the issue lookup in its own handleMessage. Routing
                        // thread lookup back here keeps both lookups under the same
                        // MailHandlerContext rule, so they should agree.
                        @Override
                        protected Issue getAssociatedIssue(Message message) {
                            return CreateOrCommentHandler.this.getAssociatedIssue(message);
                        }
                    }
                    : new FullCommentHandler() {
                        @Override
                        protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {
                            return CreateOrCommentHandler.this.getReporter(message, context);
                        }

                        @Override
                        protected MessageUserProcessor getMessageUserProcessor() {
                            return CreateOrCommentHandler.this.getMessageUserProcessor();
                        }

                        @Override
                        protected String getEmailBody(Message message) throws MessagingException {
                            return CreateOrCommentHandler.this.getEmailBody(message);
                        }

                        @Override
                        protected Issue getAssociatedIssue(Message message) {
                            return CreateOrCommentHandler.this.getAssociatedIssue(message);
                        }
                    };
            // The delegate's deleteEmail, createUsers, default reporter and project settings come
            // only from init. Without this call they would keep their defaults. Warnings from
            // init, such as an unknown reporter key, go to the monitor.
            commentHandler.init(params, context.getMonitor());
            // The delegate checks again for automatic mail, and its flag becomes this handler's
            // answer.
            return commentHandler.handleMessage(message, context);
        }

        log.debug("No Issue found for email '" + message.getSubject() + "' - creating a new Issue.");
        // Only reporter, user processor and body are routed back here. Any thread lookup the
        // create step does is its own, not this handler's.
        final CreateIssueHandler createIssueHandler = new CreateIssueHandler() {
            @Override
            protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {
                return CreateOrCommentHandler.this.getReporter(message, context);
            }

            @Override
            protected MessageUserProcessor getMessageUserProcessor() {
                return CreateOrCommentHandler.this.getMessageUserProcessor();
            }

            @Override
            protected String getEmailBody(Message message) throws MessagingException {
                return CreateOrCommentHandler.this.getEmailBody(message);
            }
        };
        // As with the comment step, init must run before handleMessage so the project and issue
        // type parameters are read.
        createIssueHandler.init(params, context.getMonitor());
        return createIssueHandler.handleMessage(message, context);
    }

    /**
     * Texts in the language of the logged-in user (while a mail is handled: its sender).
     */
    protected I18nHelper getI18nBean() {
        // Looked up on every call, so the language follows whichever user is logged in at that
        // moment, not the user at construction.
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }
}
