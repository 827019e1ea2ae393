/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Stores custom field values for an issue, by field, issue id and value kind.
 */
public interface CustomFieldValuePersister {

	void createValues(CustomField field, Long issueId, PersistenceFieldType type, Collection values);

	void updateValues(CustomField field, Long issueId, PersistenceFieldType type, Collection values);

	List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType type);

	/** Removes every value of the field; answers the ids of the issues that had one. */
	Set<Long> removeAllValues(String customFieldId);
}
