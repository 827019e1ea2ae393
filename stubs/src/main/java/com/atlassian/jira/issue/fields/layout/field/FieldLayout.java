/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.CustomField;

/**
 * The layout of the fields of a project and issue type.
 */
public interface FieldLayout {

	/** By field id ("comment", "description", "customfield_10000"); null when not laid out. */
	FieldLayoutItem getFieldLayoutItem(String fieldId);

	FieldLayoutItem getFieldLayoutItem(CustomField customField);
}
