/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the error messages added, in the order added.
 */
public class SimpleErrorCollection implements ErrorCollection {

	private final List<String> errorMessages = new ArrayList<String>();

	@Override
	public void addErrorMessage(String message) {
		errorMessages.add(message);
	}

	@Override
	public boolean hasAnyErrors() {
		return !errorMessages.isEmpty();
	}

	@Override
	public String toString() {
		return errorMessages.toString();
	}
}
