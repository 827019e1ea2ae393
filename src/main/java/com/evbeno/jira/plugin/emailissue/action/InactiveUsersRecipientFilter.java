/*
 * Filters recipients by account state: every bare email address passes, and a user passes when
 * non-null and either active or the global configuration allows inactive recipients.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;

public class InactiveUsersRecipientFilter implements RecipientFilter {

	private boolean inactiveUsersEnabled;

	public InactiveUsersRecipientFilter(Configuration globalConfig) {
		// Boolean.TRUE.equals treats a null setting as false.
		this.inactiveUsersEnabled = Boolean.TRUE.equals(globalConfig.isInactiveRecipients());
	}
	
	@Override
	public boolean acceptsEmailAddress(String emailAddress) {
		return true;
	}

	@Override
	public boolean acceptsUser(ApplicationUser user) {
		return user != null && (user.isActive() || inactiveUsersEnabled);
	}

}
