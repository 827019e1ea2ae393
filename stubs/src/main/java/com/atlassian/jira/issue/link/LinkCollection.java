/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import java.util.List;
import java.util.Set;

/**
 * The links of one issue, by link type name.
 */
public interface LinkCollection {

	Set<IssueLinkType> getLinkTypes();

	List<Issue> getInwardIssues(String linkName);

	List<Issue> getOutwardIssues(String linkName);
}
