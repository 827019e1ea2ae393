/*
 * Decides who may receive an issue email. Every plain email address is accepted, and a user is
 * accepted if the request is shared with them in the customer portal or if they may view the
 * issue. The desk details for the issue's project are fetched once, when the filter is built, and
 * reused for each user check.
 */
package com.evbeno.jira.plugin.emailissue.desk;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.action.RecipientFilter;
import com.evbeno.jira.plugin.emailissue.operation.PermissionChecker;

public class ServiceDeskCustomerAndEmailAddressRecipientFilter implements RecipientFilter {

	private final ServiceDeskManager serviceDeskManager;
	private final PermissionChecker permissionChecker;
	private final Issue issue;
	private final ApplicationUser currentUserOrCustomer;
	private final ServiceDeskDetails serviceDeskDetails;

	public ServiceDeskCustomerAndEmailAddressRecipientFilter(ServiceDeskManager serviceDeskManager,
            PermissionChecker permissionChecker, EmailDefinition def) {
		this.serviceDeskManager = serviceDeskManager;
		this.permissionChecker = permissionChecker;

		// The definition must carry an issue, because its project id is read immediately below.
		this.issue = def.getIssueObject();
		this.currentUserOrCustomer = def.getRemoteUser();
        // Fetched once here rather than per user, so every acceptsUser call uses the same desk
        // details.
        this.serviceDeskDetails = this.serviceDeskManager.getServiceDeskDetails(issue.getProjectId());
	}

	@Override
	public boolean acceptsEmailAddress(String emailAddress) {
		// Every address is accepted, whatever its value.
		return true;
	}

	@Override
	public boolean acceptsUser(ApplicationUser user) {
		// The portal-sharing check runs first; the view permission check runs only when the
		// request is not shared with the user.
		boolean accept = serviceDeskManager.isRequestSharedWithUserInCustomerPortal(user, issue, serviceDeskDetails)
				|| permissionChecker.isAllowedToViewIssue(user, issue);
		return accept;
	}

}
