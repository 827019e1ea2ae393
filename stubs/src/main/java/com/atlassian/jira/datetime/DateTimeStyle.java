/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.datetime;

/**
 * How a date is shown: date and time in full, the date alone, or relative to now.
 */
public enum DateTimeStyle {
	COMPLETE,
	DATE,
	RELATIVE
}
