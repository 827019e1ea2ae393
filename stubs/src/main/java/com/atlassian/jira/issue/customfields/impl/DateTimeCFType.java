/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

import java.util.Date;

/**
 * A date and time picker. The plug-in only tells field types apart by this class.
 */
public class DateTimeCFType extends AbstractCustomFieldType<Date, Date> {
}
