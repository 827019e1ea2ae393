/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

import java.util.Set;

/**
 * Messages gathered while checking something (e.g. a JQL function's arguments).
 */
public interface MessageSet {

	boolean hasAnyErrors();

	void addErrorMessage(String errorMessage);

	/**
	 * @return the error messages, in the order added
	 */
	Set<String> getErrorMessages();
}
