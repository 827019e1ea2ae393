/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

/**
 * A kind of entity that can have properties, by the name its entities are stored under.
 */
public interface EntityPropertyType {

	String getDbEntityName();
}
