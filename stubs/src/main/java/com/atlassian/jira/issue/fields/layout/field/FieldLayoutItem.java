/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.field;

/**
 * A field as it is laid out for an issue: which renderer its text uses.
 */
public interface FieldLayoutItem {

	String getRendererType();
}
