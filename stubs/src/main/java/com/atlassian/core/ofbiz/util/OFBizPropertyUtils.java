/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.core.ofbiz.util;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/**
 * The properties kept for an entity (by its entity name and id), in memory: what is set on an
 * entity's property set is what a later call for the same entity reads back.
 */
public final class OFBizPropertyUtils {

	private static final Map<String, PropertySet> PROPERTY_SETS = new HashMap<String, PropertySet>();

	private OFBizPropertyUtils() {
	}

	public static PropertySet getPropertySet(GenericValue entity) {
		String key = entity.getEntityName() + ":" + entity.get("id");
		synchronized (PROPERTY_SETS) {
			PropertySet propertySet = PROPERTY_SETS.get(key);
			if (propertySet == null) {
				MemoryPropertySet memory = new MemoryPropertySet();
				memory.init(new HashMap(), new HashMap());
				propertySet = memory;
				PROPERTY_SETS.put(key, propertySet);
			}
			return propertySet;
		}
	}
}
