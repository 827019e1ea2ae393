/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.webfragment.model;

import java.util.HashMap;
import java.util.Map;

/**
 * What a web fragment condition gets to know about the page: its context parameters.
 */
public class JiraHelper {
	private final Map<String, Object> contextParams;

	public JiraHelper(Map<String, Object> contextParams) {
		this.contextParams = contextParams == null ? new HashMap<String, Object>() : contextParams;
	}

	public Map<String, Object> getContextParams() {
		return contextParams;
	}
}
