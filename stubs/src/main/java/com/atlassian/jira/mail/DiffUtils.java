/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail;

import com.atlassian.jira.web.action.util.DiffViewRenderer;

/**
 * Difference helpers for e-mail templates ("diffutils"), over the host's diff renderer.
 */
public class DiffUtils {
	private final DiffViewRenderer diffViewRenderer;

	public DiffUtils(DiffViewRenderer diffViewRenderer) {
		this.diffViewRenderer = diffViewRenderer;
	}

	public DiffViewRenderer getDiffViewRenderer() {
		return diffViewRenderer;
	}
}
