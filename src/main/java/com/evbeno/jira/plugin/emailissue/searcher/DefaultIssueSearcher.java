/*
 * Answers issue lookups through JIRA search: whether an issue id exists, whether a given issue
 * falls inside a JQL query, and which issue a query returns when it returns exactly one; it can
 * also reindex a single issue. The lookup and matching methods parse JQL as a user taken from the
 * authentication context, check the parse result for errors, and then count hits with or without
 * permission checks. All four public match overloads funnel into one private method. Search
 * failures are swallowed and reported as false or null, so callers cannot tell an error from a
 * miss.
 */
package com.evbeno.jira.plugin.emailissue.searcher;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;

public class DefaultIssueSearcher implements IssueSearcher {
    /**
     * MessageFormat fills this with the caller's JQL and the issue key. For example, "project =
     * ABC" and ABC-1 give "(project = ABC) AND (issuekey=ABC-1)", so the query can hit at most
     * that one issue.
     */
    private static final String JQL_PATTERN = "({0}) AND (issuekey={1})";

    private final IssueManager issueManager;
    private final IssueIndexManager issueIndexManager;
    private final SearchService searchService;

    private final JiraAuthenticationContext jiraAuthenticationContext;

    public DefaultIssueSearcher(IssueManager issueManager,
                                IssueIndexManager issueIndexManager,
                                SearchService searchService,
                                SearchProvider searchProvider,
                                JiraAuthenticationContext jiraAuthenticationContext) {
        this.issueManager = issueManager;
        this.issueIndexManager = issueIndexManager;
        this.searchService = searchService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @Override
    public boolean issueExists(Long issueId) {
        if (issueId == null) {
            return false;
        }

        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        boolean exists = false;

        // With nobody logged in, the issue is looked up directly without permission checks. With a
        // user, the count goes through search, so an issue that user cannot see counts as absent.
        if (user == null) {
            exists = issueManager.getIssueObject(issueId) != null;
        }
        else {
            // For id 10000 the query is "id = 10000". A parse error leaves exists false.
            final SearchService.ParseResult pr = searchService.parseQuery(user, "id = " + issueId);

            if (!pr.getErrors().hasAnyErrors()) {
                try {
                    exists = searchService.searchCount(user, pr.getQuery()) > 0l;
                }
                catch (SearchException e) {
                    // a failed search is treated as "not found"
                }
            }
        }

        return exists;
    }

    @Override
    public boolean issueMatchesJQL(String jqlQuery, Issue issue) {
        return issueMatchesJQL(jqlQuery, issue, false);
    }

    @Override
    public boolean issueMatchesJQLWithoutReindexing(String jqlQuery, Issue issue) {
        return issueMatchesJQL(jqlQuery, issue, false, false);
    }

    @Override
    public boolean issueMatchesJQL(String jqlQuery, Issue issue, boolean overrideSecurity) {
        return issueMatchesJQL(jqlQuery, issue, overrideSecurity, true);
    }

    @Override
    public boolean issueMatchesJQLWithoutReindexing(String jqlQuery, Issue issue, boolean overrideSecurity) {
        return issueMatchesJQL(jqlQuery, issue, overrideSecurity, false);
    }

    private boolean issueMatchesJQL(String jqlQuery, Issue issue, boolean overrideSecurity, boolean reindexIssue) {
        boolean matching = false;
        if (StringUtils.isNotBlank(jqlQuery) && issue != null) {

            final String jql = MessageFormat.format(JQL_PATTERN, jqlQuery, issue.getKey());
            try {
                // Runs as the logged-in user, or as the issue reporter when nobody is logged in;
                // that user limits what a count without override can see.
                ApplicationUser user = (jiraAuthenticationContext.getLoggedInUser() == null) ? issue.getReporter() : jiraAuthenticationContext.getLoggedInUser();

                final SearchService.ParseResult pr = searchService.parseQuery(user, jql);
                if (!pr.getErrors().hasAnyErrors()) {
                    // overrideSecurity picks the count that skips permission checks. Either count
                    // can only be 0 or 1 here because of the issuekey clause.
                    long hitcount = overrideSecurity ? searchService.searchCountOverrideSecurity(user, pr.getQuery()) : searchService.searchCount(user, pr.getQuery());
                    matching = hitcount > 0;
                }
            } catch (Exception e) {
                //ignore
            }

        }

        return matching;
    }

    @Override
    public Issue singleResult(String jqlQuery, ApplicationUser user) {
        Issue issue = null;
        if (StringUtils.isNotBlank(jqlQuery) && user != null) {

            try {
                final SearchService.ParseResult pr = searchService.parseQuery(user, jqlQuery);
                if (!pr.getErrors().hasAnyErrors()) {
                    // The unrestricted count gates the fetch: 0 hits or 2 or more hits return
                    // null. Only exactly one hit is fetched, through a one-issue page starting at
                    // 0.
                    long hitcount = searchService.searchCountOverrideSecurity(user, pr.getQuery());
                    if (hitcount == 1) {
                        SearchResults hits = searchService.searchOverrideSecurity(user, pr.getQuery(), PagerFilter.newPageAlignedFilter(0, 1));
                        issue = (Issue) hits.getIssues().iterator().next();
                    }
                }
            } catch (Exception e) {
                //ignore
            }

        }
        return issue;
    }

    @Override
    public void reIndexIssue(Issue issue) {
        try {
            // a held index is released for the reindex and held again afterwards
            if (issueIndexManager.isHeld()) {
                issueIndexManager.release();
                try {
                    ((IssueIndexingService) issueIndexManager).reIndex(issue);
                } finally {
                    // Holding again in finally restores the held state even when reIndex throws,
                    // so the caller's hold is not lost.
                    issueIndexManager.hold();
                }
            } else {
                ((IssueIndexingService) issueIndexManager).reIndex(issue);
            }
        } catch (IndexException e) {
            //Ignore
        }
    }
}
