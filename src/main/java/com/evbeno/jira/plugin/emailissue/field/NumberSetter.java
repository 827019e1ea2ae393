/*
 * Sets or adjusts a numeric custom field from text. A leading plus adds the parsed number to the
 * current value and a leading minus subtracts it, with an empty field counted as zero; any other
 * text replaces the value. The result is stored as a Double, and text that cannot be parsed is
 * logged and leaves the field unchanged.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import org.apache.log4j.Logger;

public class NumberSetter extends CustomFieldSetter {

    private final Logger logger = Logger.getLogger(getClass());

    protected NumberSetter(CustomFieldManager customFieldManager) {
        super(customFieldManager);
    }

    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String value) {
        try {

            NumberFormat nf = new DecimalFormat("###.##");

            Double currentValue = (Double) issue.getCustomFieldValue(field);
            BigDecimal newValue = currentValue == null ? BigDecimal.valueOf(0) : BigDecimal.valueOf(currentValue);

            // Example: with a current value of 10, '+2.5' gives 12.5, '-3' gives 7 and '4' gives
            // 4. A leading minus always means subtract, so this path cannot set a negative value
            // outright.
            if (value.startsWith("+")) {
                Number number = nf.parse(value.substring(1));
                newValue = newValue.add(BigDecimal.valueOf(number.doubleValue()));
            } else if (value.startsWith("-")) {
                Number number = nf.parse(value.substring(1));
                newValue = newValue.subtract(BigDecimal.valueOf(number.doubleValue()));
            } else {
                Number number = nf.parse(value);
                newValue = BigDecimal.valueOf(number.doubleValue());
            }
            issue.setCustomFieldValue(field, new Double(newValue.doubleValue()));
        } catch (ParseException e) {
            logger.warn("Setting number field failed: " + e.getMessage(), e);
        }
    }
}
