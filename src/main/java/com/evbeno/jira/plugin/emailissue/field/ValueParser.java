/*
 * Converts text for field values. It can reformat a date from a given pattern to a fixed target
 * pattern, hash text with MD5 as hex, or join a parent value and a child value into a two-element
 * JSON array.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONEscaper;
import com.evbeno.jira.plugin.emailissue.util.MD5Util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ValueParser {

    public static final String DATE_TARGET_FORMAT = "yyyyMMdd HH:mm:ss";

    public String parseDate(String pattern, String dateInString) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            // Any failure, including an invalid pattern or text that does not fit it, is caught
            // below and gives null instead of an exception.
            Date date = sdf.parse(dateInString);
            SimpleDateFormat sdfTarget = new SimpleDateFormat(DATE_TARGET_FORMAT);
            return date == null ? null : sdfTarget.format(date);
        } catch (Exception e) {
            return null;
        }
    }

    public String md5(String value) {
        return value == null ? null : MD5Util.md5Hex(value);
    }

    public String cascade(String parentValue, String childValue) {
        JSONArray array =  new JSONArray();
        array.put(JSONEscaper.escape(parentValue));
        array.put(JSONEscaper.escape(childValue));
        return array.toString();
    }
}
