/*
 * Editor kinds, each flagged by whether its content supports HTML. The two-argument valueOf
 * returns the caller's default for a null or unknown name, because the exception from the standard
 * valueOf is caught.
 */
package com.evbeno.jira.plugin.emailissue.action;

public enum EditorType {

	TEXT(false), WIKI(false), RICHTEXT(true), JEDITOR(true);

	private boolean supportsHtml;

	private EditorType(boolean supportsHtml) {
		this.supportsHtml = supportsHtml;
	}

	public boolean isSupportsHtml() {
		return supportsHtml;
	}

	public static EditorType valueOf(String name, EditorType defaultValue) {
		try {
			return valueOf(name);
		} catch (Exception e) {
			return defaultValue;
		}
	}

}
