/*
 * Drops the acting user from the recipients unless they opted in to their own changes. The opt-in
 * is fixed once in the constructor from the definition's email options and the remote user's
 * preferences. When it holds, every address and every user, null included, passes.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.util.AnonymousUser;

import org.apache.commons.lang.StringUtils;

public class OwnChangesRecipientFilter implements RecipientFilter {

	private final EmailDefinition emailDefinition;
	private final ApplicationUser currentUser;
	private final boolean notifyOnMyChanges;
	private final Configuration globalConfig;

	public OwnChangesRecipientFilter(EmailDefinition emailDefinition, UserPreferencesManager userPreferencesManager,
			Configuration globalConfig) {
		this.emailDefinition = emailDefinition;
		this.currentUser = emailDefinition.getRemoteUser();
		this.globalConfig = globalConfig;
		// True if the email option flag is set, or if a current user who is not anonymous has the
		// 'user.notify.own.changes' preference; the anonymous check keeps the preference lookup
		// away from that user.
		this.notifyOnMyChanges = emailDefinition.getEmailOptions().isIgnoreMyChanges() || 
				currentUser != null && !(currentUser instanceof AnonymousUser) &&
				userPreferencesManager.getExtendedPreferences(currentUser).getBoolean("user.notify.own.changes");
	}

	@Override
	public boolean acceptsEmailAddress(String emailAddress) {
		// With no current user every address is rejected, while acceptsUser below accepts users in
		// that case.
		return notifyOnMyChanges || currentUser != null && 
				StringUtils.isNotBlank(emailAddress) &&
				!emailAddress.equalsIgnoreCase(currentUser.getEmailAddress());
	}

	@Override
	public boolean acceptsUser(ApplicationUser user) {
		return notifyOnMyChanges || user != null && 
				(user.isActive() || Boolean.TRUE.equals(globalConfig.isInactiveRecipients())) &&
				(currentUser == null || !user.getEmailAddress().equalsIgnoreCase(currentUser.getEmailAddress()));
	}
	
}
