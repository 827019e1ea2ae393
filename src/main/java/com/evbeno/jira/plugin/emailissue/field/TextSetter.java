/*
 * Writes text into a text custom field, cut to the character limit from the application
 * properties. Blank text is ignored, so an existing value is never cleared.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;

import org.apache.commons.lang3.StringUtils;

public class TextSetter extends CustomFieldSetter{

    private final ApplicationProperties applicationProperties;

    protected TextSetter(CustomFieldManager customFieldManager,
                         ApplicationProperties applicationProperties) {
        super(customFieldManager);
        this.applicationProperties = applicationProperties;
    }

    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String value) {
        if (StringUtils.isNotBlank(value)) {
            value = truncateIfNeeded(value);
            issue.setCustomFieldValue(field, value);
        }
    }


    /**
     * Truncates the text if the 'jira.text.field.character.limit' property is set and
     * the length of the text is longer than the 'jira.text.field.character.limit' property
     *
     * @param value the text
     * @return the truncated text if needed
     */
    @Override
    protected String truncateIfNeeded(String value) {
        String truncatedValue = value;
        try {
            // A null or non-numeric property value makes parseLong throw NumberFormatException,
            // which is caught below, so the text is returned whole; a zero or negative limit also
            // leaves it whole. Example: with a limit of 5, 'abcdefg' becomes 'abcde'.
            Long maxSize = Long.parseLong(applicationProperties.getString("jira.text.field.character.limit"));
            if (maxSize != null && maxSize > 0 && truncatedValue != null && truncatedValue.length() > maxSize) {
                truncatedValue = truncatedValue.substring(0, maxSize.intValue());
            }
        } catch (NumberFormatException e) {
        }
        return truncatedValue;
    }

}
