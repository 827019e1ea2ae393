/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Issue keys in text.
 */
public class JiraKeyUtils {

	private static final Pattern ISSUE_KEY = Pattern.compile("(?<![A-Za-z0-9_-])([A-Z][A-Z0-9_]+-[0-9]+)(?![A-Za-z0-9_-])");

	/**
	 * @return the text with each issue key (e.g. "ABC-12") made a link to "/browse/ABC-12";
	 *         null for null
	 */
	public static String linkBugKeys(String body) {
		if (body == null) {
			return null;
		}
		Matcher m = ISSUE_KEY.matcher(body);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String key = m.group(1);
			m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"/browse/" + key + "\">" + key + "</a>"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
