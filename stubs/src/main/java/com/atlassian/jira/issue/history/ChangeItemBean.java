/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.history;

/**
 * One changed field in an issue's change history: the field and its new value.
 */
public interface ChangeItemBean {

	String getField();

	/** The new value's id (for an attachment, its id). */
	String getTo();
}
