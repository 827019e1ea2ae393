/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

/**
 * A field whose value is computed, not entered. The plug-in only tells field types apart by this class.
 */
public abstract class CalculatedCFType<T, S> extends AbstractCustomFieldType<T, S> {
}
