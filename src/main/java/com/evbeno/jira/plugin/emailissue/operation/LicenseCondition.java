/*
 * Shows its web fragment exactly when the authorizer's check is valid; the user, issue and helper
 * passed to shouldDisplay are ignored, so the result is the same for every issue and user.
 */
package com.evbeno.jira.plugin.emailissue.operation;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

public class LicenseCondition extends AbstractIssueWebCondition {
	private Authorizer authorizer;

	public LicenseCondition(Authorizer authorizer) {
		this.authorizer = authorizer;
	}

	@Override
	public boolean shouldDisplay(ApplicationUser applicationUser, Issue issue,
			JiraHelper jiraHelper) {
        return authorizer.authorize().isValid();
	}
	
	
}
