/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent: {@link #some(Object)} holds one, {@link #none()} holds none.
 */
public final class Option<T> {

	private static final Option<Object> NONE = new Option<Object>(null);

	private final T value;

	private Option(T value) {
		this.value = value;
	}

	/** An option holding {@code value}, which must not be null. */
	public static <T> Option<T> some(T value) {
		if (value == null) {
			throw new IllegalArgumentException("value");
		}
		return new Option<T>(value);
	}

	/** The empty option. */
	@SuppressWarnings("unchecked")
	public static <T> Option<T> none() {
		return (Option<T>) NONE;
	}

	public boolean isDefined() {
		return value != null;
	}

	/** The value held; NoSuchElementException when there is none. */
	public T get() {
		if (value == null) {
			throw new NoSuchElementException("none");
		}
		return value;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Option)) {
			return false;
		}
		Object otherValue = ((Option<?>) other).value;
		return value == null ? otherValue == null : value.equals(otherValue);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return value == null ? "none()" : "some(" + value + ")";
	}
}
