/*
 * One accept rule, applied separately to bare email addresses and to users.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.user.ApplicationUser;

public interface RecipientFilter {

	boolean acceptsEmailAddress(String emailAddress);
	
	boolean acceptsUser(ApplicationUser user);

}
