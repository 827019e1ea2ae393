/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.config;

/**
 * The configuration of a custom field in one context (projects, issue types).
 */
public interface FieldConfig {
}
