/*
 * Sets a single-select custom field to the option whose value equals the text, ignoring case.
 * getOption reads the options of the field configuration that applies to this issue and returns
 * the first match. It returns null when there is no configuration, no options or no match, and the
 * field is then left unchanged. Subclasses share optionsManager for the same kind of lookup.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public class SelectSetter extends CustomFieldSetter {


    protected final OptionsManager optionsManager;

    protected SelectSetter(final CustomFieldManager customFieldManager, final OptionsManager optionsManager) {
        super(customFieldManager);
        this.optionsManager = optionsManager;
    }

    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String value) {
        Option option = getOption(issue, field, value);

        if (option != null) {
            issue.setCustomFieldValue(field, option);
        }
    }

    protected Option getOption(MutableIssue issue, CustomField field, String value) {
        FieldConfig fc = field.getRelevantConfig(issue);
        if (fc != null) {
            Options options = optionsManager.getOptions(fc);
            if (options != null && !options.isEmpty()) {
                for (Option option: options) {
                    if (value.equalsIgnoreCase(option.getValue())) {
                        return option;
                    }
                }
            }
        }
        return null;
    }
}
