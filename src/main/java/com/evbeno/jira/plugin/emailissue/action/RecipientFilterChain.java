/*
 * Runs recipients through an ordered list of filters and records each rejection. Filters are
 * appended with next, which returns the chain for fluent building. A recipient passes only if
 * every filter accepts it, and an empty chain accepts everything.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.user.ApplicationUser;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RecipientFilterChain {

	private int numberOfExcludedUsers;
	private int numberOfExcludedEmailAddresses;
	private Set<ApplicationUser> excludedUsers = new HashSet<ApplicationUser>();
	private Set<String> excludedEmailAddresses = new HashSet<String>();
	
	private List<RecipientFilter> filterChain = new LinkedList<RecipientFilter>();
	
	public RecipientFilterChain next(RecipientFilter filter) {
		filterChain.add(filter);
		return this;
	}
	
	public boolean acceptsEmailAddress(String emailAddress) {
		for(RecipientFilter filter : filterChain) {
			// Stops at the first rejecting filter. The counter grows on every rejection while the
			// set keeps each address once, so rejecting the same address twice gives a count of 2
			// and a set of one.
			if(!filter.acceptsEmailAddress(emailAddress)) {
				numberOfExcludedEmailAddresses ++;
				excludedEmailAddresses.add( emailAddress );
				return false;
			}
		}
		return true;
	}
	
	public boolean acceptsUser(ApplicationUser user) {
		for(RecipientFilter filter : filterChain) {
			if(!filter.acceptsUser(user)) {
				numberOfExcludedUsers ++;
				excludedUsers.add( user );
				return false;
			}
		}
		return true;
	}

  public int getNumberOfExcludedUsers() {
		return numberOfExcludedUsers;
	}
	
	public int getNumberOfExcludedEmailAddresses() {
		return numberOfExcludedEmailAddresses;
	}
	
	public Set<ApplicationUser> getExcludedUsers() {
		return excludedUsers;
	}
	
	public Set<String> getExcludedEmailAddresses() {
		return excludedEmailAddresses;
	}
	
}
