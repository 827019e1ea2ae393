/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.component;

import java.util.List;

/**
 * How an issue table is laid out: its columns.
 */
public class IssueTableLayoutBean {
	private final List columns;

	public IssueTableLayoutBean(List columns) {
		this.columns = columns;
	}

	public List getColumns() {
		return columns;
	}
}
