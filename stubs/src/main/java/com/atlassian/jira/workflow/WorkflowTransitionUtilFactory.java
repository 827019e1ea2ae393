/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.workflow;

public interface WorkflowTransitionUtilFactory {

	WorkflowTransitionUtil create();
}
