/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.crowd.embedded.api;

public interface Group {

	String getName();
}
