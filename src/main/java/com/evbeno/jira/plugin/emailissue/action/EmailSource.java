/*
 * Where an email request came from. The two-argument valueOf returns the given default for a null
 * or unknown name.
 */
package com.evbeno.jira.plugin.emailissue.action;

public enum EmailSource {
	OPERATION, BULK, EVENT, WORKFLOW, AUTOREPLY, TEST, API, PREVIEW ;

	public static EmailSource valueOf(String name, EmailSource defaultValue) {
		try {
			return valueOf(name);
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
