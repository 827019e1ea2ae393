/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

/**
 * A tab panel's answer to {@link ShowPanelRequest}.
 */
public final class ShowPanelReply {
	private final boolean show;

	private ShowPanelReply(boolean show) {
		this.show = show;
	}

	public static ShowPanelReply create(boolean show) {
		return new ShowPanelReply(show);
	}

	public boolean isShow() {
		return show;
	}
}
