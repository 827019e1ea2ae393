/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.plugin;

/**
 * A plug-in module's configuration could not be read.
 */
public class PluginParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PluginParseException(String message) {
		super(message);
	}
}
