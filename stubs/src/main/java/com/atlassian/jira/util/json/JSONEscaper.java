/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util.json;

import org.codehaus.jackson.io.JsonStringEncoder;

/**
 * Escapes text for use inside a JSON string literal (quotes not added); hands on to Jackson.
 */
public class JSONEscaper {

	/**
	 * @return the escaped text, or null for null
	 */
	public static String escape(String text) {
		if (text == null) {
			return null;
		}
		return new String(JsonStringEncoder.getInstance().quoteAsString(text));
	}
}
