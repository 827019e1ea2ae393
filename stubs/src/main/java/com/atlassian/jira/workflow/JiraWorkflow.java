/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import java.util.Collection;

/**
 * A workflow: its steps (linked to statuses) and the transitions (actions) between them.
 */
public interface JiraWorkflow {

	/** The step of this workflow that the status belongs to. */
	StepDescriptor getLinkedStep(Status status);

	Collection<ActionDescriptor> getAllActions();

	/** Whether the action is a global transition (available from every step). */
	boolean isGlobalAction(ActionDescriptor action);
}
