/*
 * Recipient filter that rejects null addresses and the address currently held by
 * EmailThisIssueMailHandler.externalEmailSender, compared without regard to case. It accepts every
 * user.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.handler.EmailThisIssueMailHandler;

public class ExternalEmailSenderFilter implements RecipientFilter {

	public boolean acceptsEmailAddress(String emailAddress) {
		String externalSender = EmailThisIssueMailHandler.externalEmailSender.get();
		return emailAddress != null && !emailAddress.equalsIgnoreCase(externalSender);
	}

	public boolean acceptsUser(ApplicationUser user) {
		return true;
	}

}
