/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package org.ofbiz.core.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One stored entity: its entity name and its field values, by field name.
 */
public class GenericValue {

	/** The delegator the value was read through; it finds related entities. */
	public transient DelegatorInterface internalDelegator;

	private final String entityName;
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public GenericValue(DelegatorInterface delegator, String entityName, Map<String, ?> fields) {
		this.internalDelegator = delegator;
		this.entityName = entityName;
		if (fields != null) {
			this.fields.putAll(fields);
		}
	}

	public String getEntityName() {
		return entityName;
	}

	/** The value of the field, or null. */
	public Object get(String name) {
		return fields.get(name);
	}

	/** The value of the field as text, or null. */
	public String getString(String name) {
		Object value = fields.get(name);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return entityName + fields;
	}
}
