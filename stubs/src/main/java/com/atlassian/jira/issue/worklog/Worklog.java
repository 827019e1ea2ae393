/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.security.roles.ProjectRole;
import java.util.Date;

/**
 * Time logged on an issue.
 */
public interface Worklog {

	String getComment();

	String getGroupLevel();

	Long getRoleLevelId();

	ProjectRole getRoleLevel();

	/** Seconds spent. */
	Long getTimeSpent();

	Date getStartDate();
}
