/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira;

/**
 * The kind of value a JQL function yields.
 */
public interface JiraDataType {
}
