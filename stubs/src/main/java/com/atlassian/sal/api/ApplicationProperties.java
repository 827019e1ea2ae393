/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.sal.api;

/**
 * The host's settings as any plug-in sees them.
 */
public interface ApplicationProperties {

	/** The host's base URL. */
	String getBaseUrl();
}
