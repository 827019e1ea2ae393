/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.config.properties;

/**
 * Names of host settings read through {@link ApplicationProperties}.
 */
public final class APKeys {

	/** The host's base URL. */
	public static final String JIRA_BASEURL = "jira.baseurl";

	/** The longest text a text field takes, in characters. */
	public static final String JIRA_TEXT_FIELD_CHARACTER_LIMIT = "jira.text.field.character.limit";

	private APKeys() {
	}
}
