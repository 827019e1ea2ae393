/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Web item/section condition. The host asks {@link #shouldDisplay(Map)} with the page context;
 * the answer comes from the subclass, given the logged-in user and a helper over that context.
 */
public abstract class AbstractWebCondition {

	/** The condition's parameters from the descriptor; nothing is kept here. */
	public void init(Map params) throws PluginParseException {
	}

	public boolean shouldDisplay(Map<String, Object> context) {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		return shouldDisplay(user, new JiraHelper(context));
	}

	public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
