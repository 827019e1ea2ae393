/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.plugin;

/**
 * The host's view of its installed plug-ins.
 */
public interface PluginAccessor {

	/** Whether the plug-in with this key is installed and enabled. */
	boolean isPluginEnabled(String pluginKey);
}
