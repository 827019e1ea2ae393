/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.project;

/**
 * Who gets an issue when no one is named: the values of a component's assignee type.
 */
public class AssigneeTypes {

	public static final long COMPONENT_LEAD = 1;
}
