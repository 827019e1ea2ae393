/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.column;

/**
 * One column of an issue list.
 */
public interface ColumnLayoutItem {
}
