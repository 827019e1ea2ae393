package com.evbeno.jira.plugin.emailissue.searcher;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

/**
 * The default implementation reports a failed search as false, or as null for lookups, rather than
 * throwing.
 */
public interface IssueSearcher
{
    /**
     * Checks if the given issue is a member of the search results for a given JQL query
     *
     * @param jqlQuery - query to search
     * @param issue    - issue to test
     * @return true - if issue matches query, false if otherwise
     */
    boolean issueMatchesJQL(String jqlQuery, Issue issue);

    /**
     * Same check as issueMatchesJQL(String, Issue), with the security check still in force, for
     * callers that do not want the issue reindexed.
     */
    boolean issueMatchesJQLWithoutReindexing(String jqlQuery, Issue issue);
    
    /**
     * Checks if the given issue is a member of the search results for a given JQL query
     *
     * @param jqlQuery        - query to search
     * @param issue           - issue to test
     * @param overrideSecurity - false will use the standard search. true will search with the security check overridden.
     * @return true - if issue matches query, false if otherwise
     */
    boolean issueMatchesJQLWithoutReindexing(String jqlQuery, Issue issue, boolean overrideSecurity);

    /**
     * Checks if the given issue is a member of the search results for a given JQL query
     *
     * @param jqlQuery         - query to search
     * @param issue            - issue to test
     * @param overrideSecurity - false will use the standard search. true will search with the security check overridden.
     * @return true - if issue matches query, false if otherwise
     */
    boolean issueMatchesJQL(String jqlQuery, Issue issue, boolean overrideSecurity);
    /**
     * Checks if an issue exists.
     *
     * @param issueId Id of issue to check existence of
     * @return true if the specified issue exists, false otherwise
     */
    boolean issueExists(Long issueId);

    /**
     * Execute a query and return its result if it has exactly one.
     *
     * @param jqlQuery   JQL Query to execute
     * @param user Application user to run query with.
     * @return The single resulting Issue, or null otherwise.
     */
    Issue singleResult(String jqlQuery, ApplicationUser user);

    /**
     * Reindexes one issue. The default implementation releases a held index for the duration and
     * holds it again afterwards.
     */
    void reIndexIssue(Issue issue);
}
