/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.action.util;

/**
 * Renders text differences for change-log e-mails. The plug-in only hands it to DiffUtils.
 */
public interface DiffViewRenderer {
}
