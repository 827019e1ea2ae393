/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.util;

import java.util.Locale;

/**
 * Date formatting for e-mail templates in one locale. The plug-in only builds it for its
 * templates ("dateformatter").
 */
public class OutlookDate {
	private final Locale locale;

	public OutlookDate(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}
}
