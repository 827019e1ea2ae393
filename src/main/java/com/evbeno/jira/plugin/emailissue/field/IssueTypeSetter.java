/*
 * Changes an issue's type to the type named by the value, matched without regard to case. Nothing
 * happens for a null issue, a blank value, or a value naming the type the issue already has.
 * Otherwise only the types in the project's issue type scheme are searched, and an unmatched name
 * leaves the type unchanged.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;

import org.apache.commons.lang3.StringUtils;

public class IssueTypeSetter extends AbstractIssueFieldSetter {

    private final IssueTypeSchemeManager issueTypeSchemeManager;


    public IssueTypeSetter(IssueTypeSchemeManager issueTypeSchemeManager) {
        this.issueTypeSchemeManager = issueTypeSchemeManager;
    }

    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue != null && StringUtils.isNotBlank(value) && !issue.getIssueType().getName().equalsIgnoreCase(value)) {
            IssueType issueType = getIssueTypeByName(issue, value);
            if (issueType != null) {
                issue.setIssueTypeObject(issueType);
            }
        }
    }

    private IssueType getIssueTypeByName(MutableIssue issue, String value) {
        // Candidates come from the issue's current project, so a type outside that project's
        // scheme is never chosen.
        for (IssueType it: issueTypeSchemeManager.getIssueTypesForProject(issue.getProjectObject())) {
            if (it.getName().equalsIgnoreCase(value)) {
                return it;
            }
        }
        return null;
    }
}
