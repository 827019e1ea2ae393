/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

/**
 * Supplies the views of a workflow post-function and turns its form into descriptor arguments.
 */
public interface WorkflowPluginFunctionFactory {
	Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

	Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
