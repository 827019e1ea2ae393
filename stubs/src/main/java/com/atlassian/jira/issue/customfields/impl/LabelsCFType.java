/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.label.Label;
import java.util.Set;

/**
 * A labels field. The plug-in only tells field types apart by this class.
 */
public class LabelsCFType extends AbstractCustomFieldType<Set<Label>, Label> {
}
