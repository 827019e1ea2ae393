/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.index;

/**
 * The issue index. While it is held, changes to it wait.
 */
public interface IssueIndexManager {

	boolean isHeld();

	void hold();

	void release();
}
