/*
 * Appends options to a multi-select custom field from a comma-separated value. getOptions turns
 * the value into lower-cased names and keeps each option of the issue's field configuration whose
 * value matches one of them. setValueInIssue then merges those options into the field's current
 * collection, or into a new set when the field is empty, and writes it back. Names matching no
 * option are dropped, and when none match the field is left alone.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class MultiSelectSetter extends SelectSetter {

    protected MultiSelectSetter(final CustomFieldManager customFieldManager, final OptionsManager optionsManager) {
        super(customFieldManager, optionsManager);
    }

    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String value) {
        Collection<Option> options = getOptions(issue, field, value);
        if (options != null && !options.isEmpty()) {
            // Earlier selections are kept; matched options are added alongside them rather than
            // replacing them.
            Collection<Option> fieldValue = (Collection<Option>) issue.getCustomFieldValue(field);

            if (fieldValue == null) {
                fieldValue = new HashSet<Option>();
            }

            for (Option o : options) {
                fieldValue.add(o);
            }

            issue.setCustomFieldValue(field, fieldValue);
        }
    }

    protected Collection<Option> getOptions(MutableIssue issue, CustomField field, String value) {
        Set<String> optionValues = new HashSet<String>();
        if (StringUtils.isNotBlank(value)) {
            String[] values = value.split(",");
            for (String v : values) {
                // Together with lower-casing each option value below, this makes matching ignore
                // case and spaces around commas: 'Red, blue' selects options 'Red' and 'Blue' but
                // not 'Green'.
                optionValues.add(v.trim().toLowerCase());
            }
        }

        Collection<Option> options = new HashSet<Option>();

        // No configuration for this issue, or no options in it, yields an empty collection, never
        // null.
        FieldConfig fc = field.getRelevantConfig(issue);
        if (fc != null) {
            Options currentOptionsInField = optionsManager.getOptions(fc);
            if (currentOptionsInField != null && !currentOptionsInField.isEmpty()) {
                for (Option option: currentOptionsInField) {
                    if (optionValues.contains(option.getValue().toLowerCase())) {
                        options.add(option);
                    }
                }
            }
        }
        return options;
    }
}
