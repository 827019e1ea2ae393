/*
 * Adds the value, unchanged, as one label in a labels custom field. The label goes through the
 * label manager, keyed by issue id and field id and acting as the issue's reporter; the final
 * false means no notification is sent.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.LabelManager;

public class LabelsFieldSetter extends CustomFieldSetter {

    private final LabelManager labelManager;

    public LabelsFieldSetter(final LabelManager labelManager, CustomFieldManager customFieldManager) {
        super(customFieldManager);
        this.labelManager = labelManager;
    }

    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String value) {
        labelManager.addLabel(issue.getReporter(), issue.getId(), field.getIdAsLong(), value, false);
    }
}
