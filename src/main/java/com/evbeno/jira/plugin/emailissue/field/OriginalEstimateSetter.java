/*
 * Parses a whole number from the value and stores it as the issue's original estimate.
 * storeInIssue decides where the number goes, so subclasses can reuse the parsing.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;

import java.text.NumberFormat;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class OriginalEstimateSetter  extends AbstractIssueFieldSetter{

    private final Logger logger = Logger.getLogger(getClass());

    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue != null && StringUtils.isNotBlank(value)) {
            try {
                // The integer instance uses the default locale and stops at a decimal point, so
                // '1.5' parses as 1; text with no leading digits fails and is only logged.
                NumberFormat nf = NumberFormat.getIntegerInstance();
                Number number = nf.parse(value);
                if (number != null) {
                    storeInIssue(issue, number.longValue());
                }
            } catch (ParseException e) {
                logger.warn("Setting esitmate failed: " + e.getMessage());
            }
        }
    }

    protected void storeInIssue(MutableIssue issue, long l) {
        issue.setOriginalEstimate(l);
    }
}
