/*
 * Inverts the inherited expression match: it accepts an email address or user only when the
 * address matches none of the configured expressions. A null user is always rejected.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.user.ApplicationUser;

public class BlacklistRecipientFilter extends WhitelistRecipientFilter implements RecipientFilter {


    public BlacklistRecipientFilter(String list) {
		super(list);
	}
	
	@Override
	public boolean acceptsEmailAddress(String emailAddress) {
		return !isEmailAddressMatchesExpressions(emailAddress); 
	}

	@Override
	public boolean acceptsUser(ApplicationUser user) {
		return user != null ? !isEmailAddressMatchesExpressions(user.getEmailAddress()) : false;
	}
}
