/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

/**
 * Takes one value handed to it.
 */
public interface Consumer<T> {

	void consume(T element);
}
