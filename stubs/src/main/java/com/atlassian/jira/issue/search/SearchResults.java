/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import java.util.List;

/**
 * One page of the issues a search found.
 */
public interface SearchResults {

	List<Issue> getIssues();
}
