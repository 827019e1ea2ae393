/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import org.ofbiz.core.entity.GenericValue;

/**
 * Action working on one issue, chosen by the "id" request parameter.
 */
public class AbstractIssueSelectAction extends JiraWebActionSupport {
	private static final long serialVersionUID = 1L;

	private Long id;
	private MutableIssue issueObject;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
		this.issueObject = null;
	}

	/**
	 * The issue of the "id" parameter, looked up once through the issue manager; null when there
	 * is no id. IssuePermissionException when there is no such issue or the logged-in user may
	 * not browse it.
	 */
	public MutableIssue getIssueObject() {
		if (issueObject == null && id != null) {
			MutableIssue issue = getIssueManager().getIssueObject(id);
			if (issue == null || !getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, getLoggedInUser())) {
				throw new IssuePermissionException("The issue " + id + " does not exist or may not be browsed.");
			}
			issueObject = issue;
		}
		return issueObject;
	}

	/**
	 * The stored row of the selected issue; null when no issue is selected.
	 */
	public GenericValue getIssue() {
		MutableIssue issue = getIssueObject();
		return issue == null ? null : issue.getGenericValue();
	}
}
