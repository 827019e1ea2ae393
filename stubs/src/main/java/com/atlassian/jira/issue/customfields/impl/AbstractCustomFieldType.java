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
 * its values are read, stored and shown: the plug-in's own type does; Jira's own types, which the
 * plug-in only tells apart by class, refuse these members.
 */
public abstract class AbstractCustomFieldType<T, S> implements CustomFieldType<T, S> {

	public AbstractCustomFieldType() {
	}

	private UnsupportedOperationException refused() {
		return new UnsupportedOperationException("stand-in field type " + getClass().getSimpleName() + " keeps no values");
	}

	public String getStringFromSingularObject(S singularObject) {
		throw refused();
	}

	@Override
	public S getSingularObjectFromString(String string) throws FieldValidationException {
		throw refused();
	}

	public void createValue(CustomField field, Issue issue, T value) {
		throw refused();
	}

	public void updateValue(CustomField field, Issue issue, T value) {
		throw refused();
	}

	public T getValueFromCustomFieldParams(CustomFieldParams customFieldParams) throws FieldValidationException {
		throw refused();
	}

	public T getValueFromIssue(CustomField field, Issue issue) {
		throw refused();
	}

	public T getDefaultValue(FieldConfig fieldConfig) {
		throw refused();
	}

	public void setDefaultValue(FieldConfig fieldConfig, T value) {
		throw refused();
	}

	public String getChangelogValue(CustomField field, T value) {
		throw refused();
	}

	/**
	 * The parameters the field's views are rendered with. This base type adds none of its own;
	 * the map is new on every call, so a subclass may add to it.
	 */
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		return new HashMap<String, Object>();
	}
}
