/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.event.type;

import java.util.Collection;

public interface EventTypeManager {

	Collection<EventType> getEventTypes();

	/** The event type with this id. */
	EventType getEventType(Long id);
}
