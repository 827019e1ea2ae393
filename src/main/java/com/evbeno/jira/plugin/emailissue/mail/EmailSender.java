/*
 * Contract for sending an email definition on behalf of a user, with or without a subject the user
 * edited, each in a plain and an Async-named variant.
 */
package com.evbeno.jira.plugin.emailissue.mail;

import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;

public interface EmailSender {
	void sendEmail(EmailDefinition def, ApplicationUser remoteUser) throws Exception;
	void sendEmailWithUserEditedSubject(EmailDefinition def, String emailSubject, ApplicationUser remoteUser) throws Exception;
	
	void sendEmailAsync(EmailDefinition def, ApplicationUser remoteUser) throws Exception;
	void sendEmailWithUserEditedSubjectAsync(EmailDefinition def, String emailSubject, ApplicationUser remoteUser) throws Exception;
}
