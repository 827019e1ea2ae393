/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

/**
 * A named constant of issues (issue type, priority, status...).
 */
public interface IssueConstant {

	String getId();

	String getName();

	String getNameTranslation();
}
