/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

/**
 * The host's build details.
 */
public interface BuildUtilsInfo {

	/**
	 * @return the host's version number as text
	 */
	String getVersion();
}
