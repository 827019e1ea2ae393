/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

/**
 * A search the user runs: its JQL query.
 */
public class SearchRequest {

	private final Query query;

	public SearchRequest(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}
}
