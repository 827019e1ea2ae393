/*
 * Writes the value, truncated to the configured text limit, into the issue description; the field
 * name is ignored.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.MutableIssue;

public class DescriptionSetter extends AbstractIssueFieldSetter {


    public DescriptionSetter(ApplicationProperties applicationProperties) {
        super(applicationProperties);
    }

    @Override
    public void write(MutableIssue issue, String field, String value) {
        // A null value passes through truncateIfNeeded unchanged and is still written.
        if (issue != null) {
            value = truncateIfNeeded(value);
            issue.setDescription(value);
        }
    }
}
