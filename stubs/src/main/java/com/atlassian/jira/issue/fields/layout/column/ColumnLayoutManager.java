/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.user.ApplicationUser;

public interface ColumnLayoutManager {

	/** The columns the user sees in issue lists. */
	ColumnLayout getColumnLayout(ApplicationUser user);
}
