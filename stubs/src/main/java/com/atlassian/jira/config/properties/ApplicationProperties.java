/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

/**
 * The host's settings, by key.
 */
public interface ApplicationProperties {

	/** The value set for this key, or null. */
	String getString(String key);

	/** The host's default for this key, or null. */
	String getDefaultString(String key);

	/** The value set for this key, else the host's default for it. */
	String getDefaultBackedString(String key);

	/** The on/off setting of this key; false when unset. */
	boolean getOption(String key);
}
