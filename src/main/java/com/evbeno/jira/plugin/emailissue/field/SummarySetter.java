/*
 * Replaces an issue's summary with the value as given, skipping a null issue or a blank value so
 * an existing summary is never cleared.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;

import org.apache.commons.lang.StringUtils;

public class SummarySetter extends AbstractIssueFieldSetter{

    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue != null && StringUtils.isNotBlank(value)) {
            issue.setSummary(value);
        }
    }
}
