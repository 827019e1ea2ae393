/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web;

import javax.servlet.ServletContext;

/**
 * The web application's servlet context, which the host sets on start (null when it runs
 * without one).
 */
public final class ServletContextProvider {
	private static volatile ServletContext servletContext;

	private ServletContextProvider() {
	}

	public static ServletContext getServletContext() {
		return servletContext;
	}

	public static void setServletContext(ServletContext context) {
		servletContext = context;
	}
}
