/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

public interface WorkflowManager {

	JiraWorkflow getWorkflow(Issue issue);

	JiraWorkflow getWorkflow(String name);

	/** Runs the transition the util was set up with. */
	void doWorkflowAction(WorkflowTransitionUtil workflowTransitionUtil);
}
