/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.view;

import java.util.Collection;

/**
 * The values submitted for a custom field, by key (null for the field's own values).
 */
public interface CustomFieldParams {

	Collection getAllValues();

	Collection getValuesForKey(String key);
}
