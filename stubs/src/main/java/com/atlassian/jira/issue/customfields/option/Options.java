/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/**
 * The options of a field configuration.
 */
public interface Options extends List<Option> {
}
