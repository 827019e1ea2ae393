/*
 * Accepts only addresses matching one of a list of regular expressions given one per
 * CRLF-separated line. A blank address, or an empty list, lets everything pass, and so does a null
 * user.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang.StringUtils;

public class WhitelistRecipientFilter implements RecipientFilter {

	protected String[] whitelistRegExpressions;
	
	public WhitelistRecipientFilter(String whitelist) {
		// Splits on CRLF only, so lines joined by a bare newline stay one pattern.
		whitelistRegExpressions = StringUtils.isNotBlank(whitelist) ? 
				whitelist.split("\r\n") : new String[0];
	}

	@Override
	public boolean acceptsEmailAddress(String emailAddress) {
		return isEmailAddressMatchesExpressions( emailAddress );
	}
	
	@Override
	public boolean acceptsUser(ApplicationUser user) {
		return user != null ? isEmailAddressMatchesExpressions( user.getEmailAddress() ) : true;
	}
	
	protected boolean isEmailAddressMatchesExpressions(String email) {
		if(StringUtils.isBlank(email) || whitelistRegExpressions == null || whitelistRegExpressions.length == 0) {
			return true;
		}
		for(String regex : whitelistRegExpressions) {
			if(StringUtils.isNotBlank(regex) && email.matches(regex)) {
				return true;
			}
		}
		return false;
	}

}
