/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

public interface IssueIndexingService {

	void reIndex(Issue issue) throws IndexException;

	void deIndex(Issue issue) throws IndexException;
}
