/*
 * Reuses the version handling of AffectedVersionsSetter for the fix versions field, overriding
 * only the two hooks that read and store the issue's version collection.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

public class FixVersionsSetter extends AffectedVersionsSetter {
    protected void setVersionsInIssue(MutableIssue issue, Collection<Version> versionsInIssue) {
        issue.setFixVersions(versionsInIssue);
    }

    protected Collection<Version> getVersionsFromIssue(MutableIssue issue) {
        return issue.getFixVersions();
    }
}
