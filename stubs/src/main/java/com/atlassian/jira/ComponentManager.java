/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

/**
 * The older way to the host's components: hands on to the {@link ComponentAccessor} registry.
 */
public class ComponentManager {

	private static final ComponentManager INSTANCE = new ComponentManager();

	private ComponentManager() {
	}

	public static ComponentManager getInstance() {
		return INSTANCE;
	}

	public static <T> T getComponentInstanceOfType(Class<T> type) {
		return ComponentAccessor.getComponent(type);
	}

	public IssueManager getIssueManager() {
		return ComponentAccessor.getIssueManager();
	}

	public WatcherManager getWatcherManager() {
		return ComponentAccessor.getComponent(WatcherManager.class);
	}

	public CustomFieldManager getCustomFieldManager() {
		return ComponentAccessor.getCustomFieldManager();
	}

	public JiraAuthenticationContext getJiraAuthenticationContext() {
		return ComponentAccessor.getJiraAuthenticationContext();
	}
}
