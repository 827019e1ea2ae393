/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.persistence;

/**
 * The kind of column a custom field value is stored in.
 */
public enum PersistenceFieldType {
	TYPE_DECIMAL
}
