/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.jql.query;

/**
 * Who a JQL query is being run for.
 */
public interface QueryCreationContext {
}
