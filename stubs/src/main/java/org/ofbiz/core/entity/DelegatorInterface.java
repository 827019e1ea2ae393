/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package org.ofbiz.core.entity;

import java.util.List;
import java.util.Map;

/**
 * The entity layer's access to stored entities.
 */
public interface DelegatorInterface {

	/** The name of the data source helper that serves the named group of entities. */
	String getGroupHelperName(String groupName);

	/** The entities of this name whose fields equal all the given values. */
	List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) throws GenericEntityException;
}
