/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of custom field types: T the value of a field, S a single item of it. A subclass says how
 * its values are read, stored and shown.
 */
public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {

	public AbstractCustomFieldType() {
	}

	public abstract String getStringFromSingularObject(S singularObject);

	@Override
	public abstract S getSingularObjectFromString(String string) throws FieldValidationException;

	public abstract void createValue(CustomField field, Issue issue, T value);

	public abstract void updateValue(CustomField field, Issue issue, T value);

	public abstract T getValueFromCustomFieldParams(CustomFieldParams customFieldParams) throws FieldValidationException;

	public abstract T getValueFromIssue(CustomField field, Issue issue);

	public abstract T getDefaultValue(FieldConfig fieldConfig);

	public abstract void setDefaultValue(FieldConfig fieldConfig, T value);

	public abstract String getChangelogValue(CustomField field, T value);

	/**
	 * The parameters the field's views are rendered with. This base type adds none of its own;
	 * the map is new on every call, so a subclass may add to it.
	 */
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		return new HashMap<String, Object>();
	}
}
