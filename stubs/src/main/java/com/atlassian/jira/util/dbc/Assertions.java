/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util.dbc;

/**
 * Argument checks that fail with IllegalArgumentException and otherwise hand the value back.
 */
public class Assertions {

	public static <T> T notNull(String name, T object) {
		if (object == null) {
			throw new IllegalArgumentException(name + " should not be null!");
		}
		return object;
	}

	public static <T> T notNull(T object) {
		if (object == null) {
			throw new IllegalArgumentException("Value should not be null!");
		}
		return object;
	}
}
