/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service.util.handler;

/**
 * Collects the problems a message handler reports. The plug-in only passes it on.
 */
public interface MessageHandlerErrorCollector {
	void warning(String warning);
}
