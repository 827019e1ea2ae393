/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Map;

/**
 * State of a bulk operation over the issues of a search: the request parameters (which carry
 * the selection), the issues selected and the current wizard step.
 */
public interface BulkEditBean {
	void setParams(Map params);

	/** The issues of the search that the parameters select, in search order. */
	List<Issue> getSelectedIssues();

	/** All issues of the search. */
	List<Issue> getIssuesFromSearchRequest();

	int getCurrentStep();

	void setCurrentStep(int step);
}
