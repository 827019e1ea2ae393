/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

/**
 * The host's issue constants.
 */
public interface ConstantsManager {

	/** The issue type with this id, or null. */
	IssueType getIssueType(String id);
}
