/*
 * Contract for writing rule-extracted string values into one field of an issue.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;

public interface IssueFieldSetter {
    void write(MutableIssue issue, String fieldId, String... fieldValue);
}
