/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.template;

/**
 * One of the host's own mail templates.
 */
public interface Template {

	String getName();
}
