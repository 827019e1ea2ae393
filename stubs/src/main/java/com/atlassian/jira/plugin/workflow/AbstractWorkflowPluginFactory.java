/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills the Velocity parameters of the "input", "edit" and "view" resources through the
 * subclass, and reads single values out of submitted forms.
 */
public abstract class AbstractWorkflowPluginFactory {
	public static final String RESOURCE_INPUT = "input";
	public static final String RESOURCE_EDIT = "edit";
	public static final String RESOURCE_VIEW = "view";

	public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
		Map<String, Object> velocityParams = new HashMap<String, Object>();
		if (RESOURCE_INPUT.equals(resourceName)) {
			getVelocityParamsForInput(velocityParams);
		} else if (RESOURCE_EDIT.equals(resourceName)) {
			getVelocityParamsForEdit(velocityParams, descriptor);
		} else if (RESOURCE_VIEW.equals(resourceName)) {
			getVelocityParamsForView(velocityParams, descriptor);
		} else {
			throw new IllegalArgumentException("Unknown resource: " + resourceName);
		}
		return velocityParams;
	}

	protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

	protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

	protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

	/**
	 * The one value of a form field: a String as it is, the single entry of a String[] or of a
	 * collection; null when the field is absent. More than one value is an error.
	 */
	protected String extractSingleParam(Map<String, Object> params, String key) {
		Object value = params == null ? null : params.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof String[]) {
			String[] values = (String[]) value;
			if (values.length > 1) {
				throw new IllegalArgumentException("Field " + key + " has " + values.length + " values, one expected");
			}
			return values.length == 0 ? null : values[0];
		}
		if (value instanceof Collection) {
			Collection<?> values = (Collection<?>) value;
			if (values.size() > 1) {
				throw new IllegalArgumentException("Field " + key + " has " + values.size() + " values, one expected");
			}
			return values.isEmpty() ? null : String.valueOf(values.iterator().next());
		}
		return value.toString();
	}
}
