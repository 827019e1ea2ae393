/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.event.api;

/**
 * Hands published events to the {@link EventListener} methods of registered listeners.
 */
public interface EventPublisher {

	void register(Object listener);

	void unregister(Object listener);

	void publish(Object event);
}
