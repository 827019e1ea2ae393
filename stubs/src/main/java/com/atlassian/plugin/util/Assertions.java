/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.plugin.util;

/**
 * Argument checks.
 */
public final class Assertions {

	private Assertions() {
	}

	/** {@code value}; IllegalArgumentException naming {@code name} when it is null. */
	public static <T> T notNull(String name, T value) {
		if (value == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
		return value;
	}

	/** {@code value}; IllegalArgumentException when it is null. */
	public static <T> T notNull(T value) {
		if (value == null) {
			throw new IllegalArgumentException("value must not be null");
		}
		return value;
	}
}
