/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.datetime;

public interface DateTimeFormatterFactory {

	DateTimeFormatter formatter();
}
