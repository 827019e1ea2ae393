/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields;

import java.util.Collection;

/**
 * Helpers for custom field values.
 */
public class CustomFieldUtils {

	public static boolean isCollectionNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
