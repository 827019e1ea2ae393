/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.layout.column;

import java.util.List;

/**
 * The columns of an issue list, in order.
 */
public interface ColumnLayout {

	List<ColumnLayoutItem> getColumnLayoutItemsList();
}
