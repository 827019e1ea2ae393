/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira;

/**
 * The data types JQL functions declare.
 */
public final class JiraDataTypes {

	public static final JiraDataType ISSUE = new Named("issue");

	private JiraDataTypes() {
	}

	private static final class Named implements JiraDataType {
		private final String name;

		Named(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
