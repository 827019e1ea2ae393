/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public interface SearchProvider {

	SearchResults search(Query query, ApplicationUser searcher, PagerFilter pagerFilter) throws SearchException;
}
