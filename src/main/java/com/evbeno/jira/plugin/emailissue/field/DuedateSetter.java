package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.PermissionManager;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Sets the due date field in a newly generated issue based upon the rule.
 * Accepts "CURRENT" or a date in the format "yyyyMMdd HH:mm:ss".
 */
public class DuedateSetter extends AbstractIssueFieldSetter {
    private final Logger logger = Logger.getLogger(getClass());
    private final PermissionManager permissionManager;

    public DuedateSetter(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    @Override
    public void write(MutableIssue issue, String field, String value)
    {
        try
        {

            // Uses the same input format as DateSetter, and "CURRENT" is matched ignoring case.
            Date dateValue = "CURRENT".equalsIgnoreCase(value)?new Date():new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse(value);
            Timestamp dueDate = new Timestamp(dateValue.getTime());
            issue.setDueDate(dueDate);
        }
        catch (ParseException e)
        {
            // An unparsable date leaves the due date as it was. Only ParseException is caught, so
            // other exceptions reach the caller.
            logger.warn("Date parsing failed: "+e);
        }

    }
}
