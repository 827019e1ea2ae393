/*
 * Adds one project version, matched by name, to the issue's affected versions. Text with no
 * matching version changes nothing, and neither does a version already on the issue. Reading and
 * writing go through two protected hooks, so a subclass can point the same logic at another
 * version list.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.version.Version;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class AffectedVersionsSetter extends AbstractIssueFieldSetter {


    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue == null || StringUtils.isBlank(value))
            return;

        Version version = null;
        // Names are compared ignoring case, and the first project version that matches wins.
        for (Version v : issue.getProjectObject().getVersions()) {
            if (value.equalsIgnoreCase(v.getName())) {
                version = v;
                break;
            }
        }
        if (version != null) {
            Collection<Version> versionsInIssue = getVersionsFromIssue(issue);
            if (versionsInIssue == null) {
                versionsInIssue = new ArrayList<Version>();
            }
            // Skipping duplicates makes repeated writes of the same name idempotent, and the issue
            // is only updated when the list grows.
            if (!versionsInIssue.contains(version)) {
                versionsInIssue.add(version);
                setVersionsInIssue(issue, versionsInIssue);
            }
        }

    }

    /**
     * This hook is paired with getVersionsFromIssue; overriding one without the other would read
     * one field and write another.
     */
    protected void setVersionsInIssue(MutableIssue issue, Collection<Version> versionsInIssue) {
        issue.setAffectedVersions(versionsInIssue);
    }

    protected Collection<Version> getVersionsFromIssue(MutableIssue issue) {
        return issue.getAffectedVersions();
    }

}
