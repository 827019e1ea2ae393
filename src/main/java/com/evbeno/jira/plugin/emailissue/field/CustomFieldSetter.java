/*
 * Base for setters that target a custom field named by its id. The write method drops a null issue
 * or a blank value, then finds the custom field available to the issue whose id matches the field
 * text, ignoring case. It hands over to the subclass's setValueInIssue only when a field is found,
 * and logs at debug level before and after the write.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class CustomFieldSetter extends AbstractIssueFieldSetter {

    protected final Logger logger = Logger.getLogger(getClass());
    protected final CustomFieldManager customFieldManager;

    protected CustomFieldSetter(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }


    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue == null || StringUtils.isBlank(value))
            return;

        // "CUSTOMFIELD_10010" and "customfield_10010" resolve to the same field, because ids are
        // compared ignoring case.
        CustomField customField = getCustomField(issue,field);
        // An id with no matching field is skipped without any log entry.
        if (customField != null) {
            logger.debug("Setting field: " + customField.getName() + " with value: " + value);
            setValueInIssue(issue, customField, value);
            logger.debug("Field has been set");
        }
    }


    /**
     * Implementations receive a non-null issue, a resolved field and a non-blank value.
     */
    protected abstract void setValueInIssue(MutableIssue issue, CustomField field, String value);

    /**
     * Returns the first match or null; field must be non-null, because equalsIgnoreCase is called
     * on it.
     */
    protected CustomField getCustomField(Issue issue,String field) {
        for (CustomField cf:customFieldManager.getCustomFieldObjects(issue)) {
            if(field.equalsIgnoreCase(cf.getId())){
                return cf;
            }
        }
        return null;



    }
}
