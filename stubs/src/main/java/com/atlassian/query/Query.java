/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.query;

/**
 * A parsed JQL query.
 */
public interface Query {
}
