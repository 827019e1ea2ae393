/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.jql.function;

/**
 * The descriptor of a jql-function module, as the host reads it.
 */
public interface JqlFunctionModuleDescriptor {
	String getFunctionName();
}
