/*
 * Sets a date custom field from text, stored as a Timestamp.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSetter extends CustomFieldSetter {


    protected DateSetter(CustomFieldManager customFieldManager) {
        super(customFieldManager);
    }


    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField field, String value) {

        try
        {
           // "CURRENT", in any case, gives the present moment; any other value must match yyyyMMdd
           // HH:mm:ss in the default time zone.
           Date dateValue = "CURRENT".equalsIgnoreCase(value)?new Date():new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse(value);
           Timestamp ts = new Timestamp(dateValue.getTime()); 
           issue.setCustomFieldValue(field, ts);            
        }
        catch(Exception e)
        {
            // Any exception here, a parse failure included, is logged as a warning, and the field
            // is left as it was.
            logger.warn("Date parsing failed: "+e,e);            
        }

    }
}
