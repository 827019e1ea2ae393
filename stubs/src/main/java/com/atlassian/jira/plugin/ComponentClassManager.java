/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin;

/**
 * Loads classes by name from the host and its plug-ins.
 */
public interface ComponentClassManager {
	<T> Class<T> loadClass(String className) throws ClassNotFoundException;
}
