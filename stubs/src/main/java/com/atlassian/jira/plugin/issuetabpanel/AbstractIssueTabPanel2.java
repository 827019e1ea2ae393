/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

/**
 * Base of an issue tab panel; the host hands it its module descriptor.
 */
public abstract class AbstractIssueTabPanel2 implements IssueTabPanel2 {
	private IssueTabPanelModuleDescriptor descriptor;

	public void init(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	protected IssueTabPanelModuleDescriptor descriptor() {
		return descriptor;
	}
}
