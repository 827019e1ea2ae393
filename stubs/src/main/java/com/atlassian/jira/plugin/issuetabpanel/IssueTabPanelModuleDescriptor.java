/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;

/**
 * The descriptor of an issue-tabpanel module: renders its named resource (e.g. "view") with the
 * given parameters.
 */
public interface IssueTabPanelModuleDescriptor {
	String getHtml(String resourceName, Map<String, ?> params);
}
