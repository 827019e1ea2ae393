/*
 * Callback that acts on a mail message and may throw MessagingException.
 */
package com.evbeno.jira.plugin.emailissue.field;

import javax.mail.Message;
import javax.mail.MessagingException;

public interface EmailFilterAction {

    public void doAction(Message message) throws MessagingException;

}
