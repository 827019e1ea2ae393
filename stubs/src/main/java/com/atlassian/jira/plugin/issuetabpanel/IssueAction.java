/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Date;

/**
 * One entry of an issue tab panel.
 */
public interface IssueAction {
	String getHtml();

	Date getTimePerformed();
}
