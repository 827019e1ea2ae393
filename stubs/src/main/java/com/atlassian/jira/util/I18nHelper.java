/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Locale;

/**
 * Translated texts of one locale.
 */
public interface I18nHelper {

	Locale getLocale();

	/**
	 * @return the text for the key, or the key itself when there is none
	 */
	String getText(String key);

	/**
	 * As {@link #getText(String)}, with {0}, {1}... in the text replaced by the parameters.
	 */
	String getText(String key, Object... parameters);

	/**
	 * Makes the helper of a locale.
	 */
	interface BeanFactory {

		I18nHelper getInstance(Locale locale);
	}
}
