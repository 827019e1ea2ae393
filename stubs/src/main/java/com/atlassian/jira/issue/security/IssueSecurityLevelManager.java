/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface IssueSecurityLevelManager {

	IssueSecurityLevel getSecurityLevel(Long id);

	/** The levels of an issue security scheme. */
	Collection<IssueSecurityLevel> getIssueSecurityLevels(Long schemeId);

	/** The levels of the issue's project scheme that the user is in. */
	Collection<IssueSecurityLevel> getUsersSecurityLevels(Issue issue, ApplicationUser user);
}
