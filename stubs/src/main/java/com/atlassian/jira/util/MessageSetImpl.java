/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the error messages added, once each, in the order added.
 */
public class MessageSetImpl implements MessageSet {

	private final Set<String> errorMessages = new LinkedHashSet<String>();

	public MessageSetImpl() {
	}

	@Override
	public boolean hasAnyErrors() {
		return !errorMessages.isEmpty();
	}

	@Override
	public void addErrorMessage(String errorMessage) {
		errorMessages.add(errorMessage);
	}

	@Override
	public Set<String> getErrorMessages() {
		return Collections.unmodifiableSet(errorMessages);
	}
}
