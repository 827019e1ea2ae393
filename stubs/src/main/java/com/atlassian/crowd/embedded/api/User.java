/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

/**
 * A user as its directory knows it.
 */
public interface User {

	String getName();

	long getDirectoryId();
}
