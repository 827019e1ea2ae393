/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Locale;

/**
 * Shows time-tracking durations.
 */
public interface JiraDurationUtils {

	/**
	 * @param duration seconds
	 * @return the duration as text in the locale's words
	 */
	String getFormattedDuration(Long duration, Locale locale);
}
