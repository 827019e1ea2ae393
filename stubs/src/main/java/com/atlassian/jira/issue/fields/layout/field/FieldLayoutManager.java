/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

public interface FieldLayoutManager {

	FieldLayout getFieldLayout(Issue issue);

	FieldLayout getFieldLayout(Project project, String issueTypeId);
}
