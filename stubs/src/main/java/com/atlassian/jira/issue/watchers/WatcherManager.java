/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;
import java.util.Locale;

public interface WatcherManager {

	/** The users watching the issue. */
	List<ApplicationUser> getWatchers(Issue issue, Locale displayLocale);

	void startWatching(ApplicationUser user, Issue issue);
}
