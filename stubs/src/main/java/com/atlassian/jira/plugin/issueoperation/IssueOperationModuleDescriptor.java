/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issueoperation;

import com.atlassian.jira.util.I18nHelper;

import java.util.Map;

/**
 * The descriptor of an issue-operation module: its parameters, texts and rendered resources.
 */
public interface IssueOperationModuleDescriptor {
	Map<String, String> getParams();

	I18nHelper getI18nBean();

	String getHtml(String resourceName, Map params);
}
