/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

/**
 * A property of an entity: its value is JSON text.
 */
public interface EntityProperty {

	String getValue();
}
