/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface IssueTypeManager {

	Collection<IssueType> getIssueTypes();

	/** The issue type with this id, or null. */
	IssueType getIssueType(String id);
}
