/*
 * Adds comma-separated labels from a value to an issue's system labels. The value is split and
 * each part normalised. Each normalised label that the issue does not already have, compared
 * without case, is then added through the label manager as the reporter. The issue must already
 * have an id, since labels are stored against it; otherwise nothing happens.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LabelsSetter extends AbstractIssueFieldSetter {

    private final LabelManager labelManager;

    public LabelsSetter(final LabelManager labelManager) {
        this.labelManager = labelManager;
    }


    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue != null && issue.getId() != null && StringUtils.isNotBlank(value)) {
            Set<Label> currentLabels = issue.getLabels();
            Set<String> labelsToAdd = getLabelsToAdd(value);

            for (String labelToAdd : labelsToAdd) {
                // labelNotExists returns true when a match is present, so the negation skips
                // labels the issue already has.
                if (!labelNotExists(currentLabels, labelToAdd)) {
                    labelManager.addLabel(issue.getReporter(), issue.getId(), labelToAdd, false);
                }
            }
        }
    }

    private Set<String> getLabelsToAdd(String value) {
        Set<String> labels = new HashSet<String>();
        if (StringUtils.isNotBlank(value)) {
            String[] values = value.split(",");
            for (String v: values) {
                // Trimming, removing inner spaces and lower-casing turn 'Bug Fix, UI' into
                // 'bugfix' and 'ui'; the set drops repeats.
                labels.add(v.trim().replaceAll(" ","").toLowerCase());
            }
        }
        return labels;
    }

    private boolean labelNotExists(Set<Label> labels, String value) {
        for (Label l: labels) {
            if (value.equalsIgnoreCase(l.getLabel())) {
                return true;
            }
        }
        return false;
    }
}
