/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.configurable;

/**
 * Checked: thrown when a configured object's property cannot be read.
 */
public class ObjectConfigurationException extends Exception {

	public ObjectConfigurationException(String message) {
		super(message);
	}
}
