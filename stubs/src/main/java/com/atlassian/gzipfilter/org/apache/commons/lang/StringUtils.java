/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.gzipfilter.org.apache.commons.lang;

/**
 * The host's shaded copy of commons-lang StringUtils: hands on to commons-lang 2.6.
 */
public class StringUtils {

	public static boolean isNotBlank(String str) {
		return org.apache.commons.lang.StringUtils.isNotBlank(str);
	}
}
