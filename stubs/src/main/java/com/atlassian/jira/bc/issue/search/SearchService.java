/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/**
 * Parses JQL and searches issues with it.
 */
public interface SearchService {

	ParseResult parseQuery(ApplicationUser searcher, String jql);

	long searchCount(ApplicationUser searcher, Query query) throws SearchException;

	long searchCountOverrideSecurity(ApplicationUser searcher, Query query) throws SearchException;

	SearchResults searchOverrideSecurity(ApplicationUser searcher, Query query, PagerFilter pagerFilter) throws SearchException;

	/**
	 * What parsing JQL gave: the query (null when it did not parse) and the errors found.
	 */
	class ParseResult {

		private final Query query;
		private final MessageSet errors;

		public ParseResult(Query query, MessageSet errors) {
			this.query = query;
			this.errors = errors;
		}

		public Query getQuery() {
			return query;
		}

		public MessageSet getErrors() {
			return errors;
		}
	}
}
