/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

/**
 * An option of a select list field; a cascading select's parent option has child options.
 */
public interface Option {

	String getValue();

	List<Option> getChildOptions();
}
