/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for building queued e-mails.
 */
public final class JiraMailQueueUtils {
	private JiraMailQueueUtils() {
	}

	/**
	 * The parameters an e-mail body is rendered with: a new map holding the given ones.
	 */
	public static Map getContextParamsBody(Map contextParams) {
		return contextParams == null ? new HashMap() : new HashMap(contextParams);
	}
}
