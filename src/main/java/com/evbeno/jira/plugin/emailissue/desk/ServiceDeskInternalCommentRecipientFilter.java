/*
 * Limits recipients of an internal comment to users who may view the issue, and rejects every
 * plain email address.
 */
package com.evbeno.jira.plugin.emailissue.desk;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.action.RecipientFilter;
import com.evbeno.jira.plugin.emailissue.operation.PermissionChecker;

public class ServiceDeskInternalCommentRecipientFilter implements RecipientFilter {

	private final ServiceDeskManager serviceDeskManager;
	private final PermissionChecker permissionChecker;
	private final Issue issue;

	public ServiceDeskInternalCommentRecipientFilter(ServiceDeskManager serviceDeskManager,
			PermissionChecker permissionChecker, Issue issue) {
		this.serviceDeskManager = serviceDeskManager;
		this.permissionChecker = permissionChecker;
		this.issue = issue;
	}

	@Override
	public boolean acceptsEmailAddress(String emailAddress) {
		// Plain addresses have no user to check permissions against, so each one is refused.
		return false;
	}

	@Override
	public boolean acceptsUser(ApplicationUser user) {
		// Only the issue view permission decides; the portal sharing that the customer filter
		// accepts is not considered here.
		return permissionChecker.isAllowedToViewIssue(user, issue);
	}

}
