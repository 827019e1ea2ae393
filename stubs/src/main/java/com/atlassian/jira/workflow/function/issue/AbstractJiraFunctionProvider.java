/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowContext;
import java.util.Map;

/**
 * Base of workflow post-functions. The transition's variables hold the issue under "issue" and
 * the workflow context (whose caller is the acting user's key) under "context".
 */
public abstract class AbstractJiraFunctionProvider implements FunctionProvider {

	public AbstractJiraFunctionProvider() {
	}

	protected MutableIssue getIssue(Map transientVars) {
		return (MutableIssue) transientVars.get("issue");
	}

	/** The user running the transition, or null when there is none. */
	protected ApplicationUser getCallerUser(Map transientVars, Map args) {
		final WorkflowContext context = (WorkflowContext) transientVars.get("context");
		final String userKey = context == null ? null : context.getCaller();
		return userKey == null ? null : ComponentAccessor.getComponent(UserManager.class).getUserByKey(userKey);
	}
}
