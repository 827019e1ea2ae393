/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.gzipfilter.org.apache.commons.lang.math;

/**
 * The host's shaded copy of commons-lang NumberUtils: hands on to commons-lang 2.6.
 */
public class NumberUtils {

	public static int toInt(String str, int defaultValue) {
		return org.apache.commons.lang.math.NumberUtils.toInt(str, defaultValue);
	}
}
