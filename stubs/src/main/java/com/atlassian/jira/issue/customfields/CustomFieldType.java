/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;

/**
 * The type of a custom field: T the value of a field, S a single item of it.
 */
public interface CustomFieldType<T, S> {

	S getSingularObjectFromString(String string) throws FieldValidationException;
}
