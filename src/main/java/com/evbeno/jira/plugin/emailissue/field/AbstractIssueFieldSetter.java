/*
 * Base for setters that write text values into one field of a mutable issue. The varargs write
 * hands each value, in array order, to the single-value abstract write that every subclass
 * supplies. A null or empty array writes nothing. Subclasses may call truncateIfNeeded, which
 * reads the text field character limit from the application properties on every call.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.MutableIssue;

public abstract class AbstractIssueFieldSetter implements IssueFieldSetter {

    private final ApplicationProperties applicationProperties;

    protected AbstractIssueFieldSetter() {
        // The no-argument constructor takes the properties from the global component accessor, so
        // it can be used where nothing is injected.
        this(ComponentAccessor.getApplicationProperties());
    }

    protected AbstractIssueFieldSetter(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void write(MutableIssue issue, String field, String... value) {
        if (value != null && value.length > 0) {
            for (String v : value) {
                write(issue, field, v);
            }
        }
    }

    public abstract void write(MutableIssue issue, String field, String value);

    protected String truncateIfNeeded(String value) {
        String truncatedValue = value;

        try {
            // A missing or non-numeric limit makes parseLong throw NumberFormatException, and the
            // value is then returned unchanged.
            Long maxSize = Long.parseLong(
                    applicationProperties.getString(APKeys.JIRA_TEXT_FIELD_CHARACTER_LIMIT));
            // With a limit of 5, "abcdefgh" becomes "abcde"; a limit of zero or below disables
            // truncation.
            if (maxSize != null && maxSize > 0 && truncatedValue != null && truncatedValue.length() > maxSize) {
                truncatedValue = truncatedValue.substring(0, maxSize.intValue());
            }
        } catch (NumberFormatException nfe) {
            // ignore
        }

        return truncatedValue;
    }
}
