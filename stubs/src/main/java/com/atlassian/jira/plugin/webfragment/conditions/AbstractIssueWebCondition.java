/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Condition about one issue: the "issue" entry of the context parameters (null when absent).
 */
public abstract class AbstractIssueWebCondition extends AbstractWebCondition {

	@Override
	public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
		Object issue = jiraHelper.getContextParams().get("issue");
		return shouldDisplay(user, issue instanceof Issue ? (Issue) issue : null, jiraHelper);
	}

	public abstract boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper jiraHelper);
}
