/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.plugin.webresource;

/**
 * How a URL is written.
 */
public enum UrlMode {
	/** With scheme, host and the host's context path. */
	ABSOLUTE
}
