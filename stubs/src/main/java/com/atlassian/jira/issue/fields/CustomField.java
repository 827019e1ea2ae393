/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import webwork.action.Action;

/**
 * A custom field: its id is "customfield_" followed by its numeric id.
 */
public interface CustomField {

	String getId();

	Long getIdAsLong();

	String getName();

	CustomFieldType getCustomFieldType();

	/** The configuration of this field that applies to the issue, or null. */
	FieldConfig getRelevantConfig(Issue issue);

	String getViewHtml(FieldLayoutItem fieldLayoutItem, Action action, Issue issue);

	/** Whether the field is shown (not hidden) in the issue's field layout. */
	boolean isShown(Issue issue);
}
