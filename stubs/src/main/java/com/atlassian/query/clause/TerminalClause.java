/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.query.clause;

/**
 * A JQL clause "field operator operand", such as {@code issue in issuesSentInEmail()}.
 */
public interface TerminalClause {
}
