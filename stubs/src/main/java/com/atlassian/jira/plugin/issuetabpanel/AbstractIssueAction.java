/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry rendered with the panel descriptor's "view" resource; the subclass fills the parameters.
 */
public abstract class AbstractIssueAction implements IssueAction {
	protected final IssueTabPanelModuleDescriptor descriptor;

	public AbstractIssueAction(IssueTabPanelModuleDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public String getHtml() {
		Map<String, Object> params = new HashMap<String, Object>();
		populateVelocityParams(params);
		return descriptor.getHtml("view", params);
	}

	protected abstract void populateVelocityParams(Map params);
}
