/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

/**
 * Handed to the plug-in's custom field type, which adds nothing to it, and to the role service.
 */
public interface ErrorCollection {

	void addErrorMessage(String message);

	boolean hasAnyErrors();
}
