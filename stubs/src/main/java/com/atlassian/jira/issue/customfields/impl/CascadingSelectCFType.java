/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;
import java.util.Map;

/**
 * A select list with a parent option (key null) and a child option (key "1"). The plug-in only tells field types apart by this class.
 */
public class CascadingSelectCFType extends AbstractCustomFieldType<Map<String, Option>, Option> {
}
