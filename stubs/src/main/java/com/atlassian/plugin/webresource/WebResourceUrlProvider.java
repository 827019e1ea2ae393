/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.plugin.webresource;

public interface WebResourceUrlProvider {

	/** The URL that the host's static resources are served under. */
	String getStaticResourcePrefix(UrlMode urlMode);
}
