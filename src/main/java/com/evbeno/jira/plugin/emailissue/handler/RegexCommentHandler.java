package com.evbeno.jira.plugin.emailissue.handler;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Comments with the part of the mail body before the first split pattern (e.g. before the quoted
 * original mail); the subclass knows the patterns.
 */
public abstract class RegexCommentHandler extends FullCommentHandler {

    /**
     * The body cut at the split patterns; unchanged when none matches.
     */
    public abstract String splitMailBody(String rawBody);

    @Override
    protected String getCommentBody(Message message) throws MessagingException {
        final String body = getEmailBody(message);
        return body == null ? null : splitMailBody(body);
    }
}
