/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * An issue whose fields the plug-in sets before it is stored.
 */
public interface MutableIssue extends Issue {

	void setSummary(String summary);

	void setDescription(String description);

	void setEnvironment(String environment);

	void setProjectObject(Project project);

	void setIssueTypeObject(IssueType issueType);

	void setPriorityObject(Priority priority);

	void setAssignee(ApplicationUser assignee);

	void setComponent(Collection<ProjectComponent> components);

	void setAffectedVersions(Collection<Version> versions);

	void setFixVersions(Collection<Version> versions);

	void setDueDate(Timestamp dueDate);

	void setOriginalEstimate(Long estimate);

	void setEstimate(Long estimate);

	void setSecurityLevelId(Long securityLevelId);

	void setCustomFieldValue(CustomField customField, Object value);

	void setReporter(ApplicationUser reporter);
}
