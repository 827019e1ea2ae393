/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.type;

/**
 * Whether, and how, an issue update announces itself with an event.
 */
public final class EventDispatchOption {

	/** The update fires no event. */
	public static final EventDispatchOption DO_NOT_DISPATCH = new EventDispatchOption("DO_NOT_DISPATCH");

	private final String name;

	private EventDispatchOption(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
