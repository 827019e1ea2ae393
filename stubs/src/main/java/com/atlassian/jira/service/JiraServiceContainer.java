/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.service;

import com.atlassian.configurable.ObjectConfigurationException;

/**
 * A configured service: its class name, properties and whether it can run.
 */
public interface JiraServiceContainer {
	String getServiceClass();

	/** The value of a configuration property; null when not set. */
	String getProperty(String propertyKey) throws ObjectConfigurationException;

	boolean isUsable();
}
