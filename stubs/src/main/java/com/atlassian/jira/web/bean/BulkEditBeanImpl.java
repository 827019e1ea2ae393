/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bulk operation state kept in the session. An issue of the search is selected when the
 * parameters hold "bulkedit_" followed by its id (the check box of its row) with a value other
 * than "false"; selected issues are read afresh through the issue manager.
 */
public class BulkEditBeanImpl implements BulkEditBean {
	/** Prefix of the parameter that selects an issue; its id follows. */
	public static final String SELECTED_ISSUE_PREFIX = "bulkedit_";

	private final IssueManager issueManager;
	private Map params = new HashMap();
	private List<Issue> issuesFromSearchRequest = Collections.emptyList();
	private int maxIssues;
	private int currentStep;

	public BulkEditBeanImpl(IssueManager issueManager) {
		this.issueManager = issueManager;
	}

	@Override
	public void setParams(Map params) {
		this.params = params == null ? new HashMap() : new HashMap(params);
	}

	@Override
	public List<Issue> getSelectedIssues() {
		List<Issue> selected = new ArrayList<Issue>();
		for (Issue issue : issuesFromSearchRequest) {
			if (isSelected(params.get(SELECTED_ISSUE_PREFIX + issue.getId()))) {
				Issue current = issueManager.getIssueObject(issue.getId());
				if (current != null) {
					selected.add(current);
				}
			}
		}
		return selected;
	}

	private static boolean isSelected(Object value) {
		if (value == null) {
			return false;
		}
		Object single = value;
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			if (values.length == 0) {
				return false;
			}
			single = values[0];
		}
		return single != null && !"false".equalsIgnoreCase(single.toString());
	}

	@Override
	public List<Issue> getIssuesFromSearchRequest() {
		return issuesFromSearchRequest;
	}

	public void setIssuesFromSearchRequest(List<Issue> issues) {
		this.issuesFromSearchRequest = issues == null ? Collections.<Issue>emptyList() : issues;
	}

	/** The most issues the operation takes (the search was capped at it). */
	public int getMaxIssues() {
		return maxIssues;
	}

	public void setMaxIssues(int maxIssues) {
		this.maxIssues = maxIssues;
	}

	@Override
	public int getCurrentStep() {
		return currentStep;
	}

	@Override
	public void setCurrentStep(int step) {
		this.currentStep = step;
	}
}
