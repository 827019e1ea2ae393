/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

import com.atlassian.jira.project.Project;

public interface IssueSecuritySchemeManager {

	/** The id of the project's issue security scheme, or null. */
	Long getSchemeIdFor(Project project);
}
