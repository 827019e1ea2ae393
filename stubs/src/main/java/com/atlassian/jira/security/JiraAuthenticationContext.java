/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

/**
 * Who is logged in on the current thread, and the texts in that user's language.
 */
public interface JiraAuthenticationContext {

	/** The logged-in user, or null when nobody is. */
	ApplicationUser getLoggedInUser();

	/** The logged-in user, or null when nobody is. */
	ApplicationUser getUser();

	boolean isLoggedInUser();

	void setLoggedInUser(ApplicationUser user);

	I18nHelper getI18nHelper();

	Locale getLocale();
}
