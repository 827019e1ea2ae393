/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

/**
 * An issue tab panel: whether it shows for a request, and the actions (entries) it lists.
 */
public interface IssueTabPanel2 {
	ShowPanelReply showPanel(ShowPanelRequest request);

	GetActionsReply getActions(GetActionsRequest request);
}
