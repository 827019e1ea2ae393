/*
 * Contract for sending an email described by an EmailDefinition on behalf of a user, either with
 * the definition's own subject or with one the user edited, or for building the message without
 * sending it.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.mail.SmartEmail;

public interface EmailBuilder {

	public void sendEmail(EmailDefinition definition, ApplicationUser sendingUser) throws Exception;

	public void sendEmailWithUserEditedSubject(EmailDefinition definition, String newUserSubject, ApplicationUser sendingUser) throws Exception;

	public SmartEmail buildEmail(EmailDefinition definition, String newUserSubject, ApplicationUser sendingUser) throws Exception;

}
