/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.datetime;

import java.util.Date;

/**
 * Formats dates; the with/for methods answer a formatter with that one setting changed.
 */
public interface DateTimeFormatter {

	String format(Date date);

	DateTimeFormatter withStyle(DateTimeStyle style);

	DateTimeFormatter withDefaultLocale();

	DateTimeFormatter forLoggedInUser();
}
