/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.component.jql;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;

import java.util.Locale;

/**
 * The JSON lists a JQL editor completes from.
 */
public interface AutoCompleteJsonGenerator {
	/** The fields the user may search, as a JSON array. */
	String getVisibleFieldNamesJson(ApplicationUser user, Locale locale) throws JSONException;

	/** The JQL functions the user may use, as a JSON array. */
	String getVisibleFunctionNamesJson(ApplicationUser user, Locale locale) throws JSONException;

	/** The JQL reserved words, as a JSON array. */
	String getJqlReservedWordsJson() throws JSONException;
}
