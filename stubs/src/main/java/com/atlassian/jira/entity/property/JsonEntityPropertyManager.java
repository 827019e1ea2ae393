/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.entity.property;

public interface JsonEntityPropertyManager {

	/** The property of the entity (by entity name and id) under the key, or null. */
	EntityProperty get(String entityName, Long entityId, String key);

	/** Stores the JSON value as the entity's property under the key (replacing any). */
	void put(String entityName, Long entityId, String key, String json);
}
