/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.user.ApplicationUser;

public interface ProjectComponent {

	String getName();

	/** One of the {@link com.atlassian.jira.project.AssigneeTypes} values. */
	long getAssigneeType();

	ApplicationUser getComponentLead();
}
