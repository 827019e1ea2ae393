/*
 * Hands date formatters to templates and formats values without letting errors reach the template.
 * Two families are offered. JIRA formatters come from the injected factory. Plain java.text
 * formatters are built on each call, using either the JVM default locale or a locale given as a
 * string. The formatSafely overloads apply either kind and turn non-dates and formatting errors
 * into an empty string.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Date formatting helpers that can be called right from the template, including
 * methods that accept a date format pattern string.
 *
 * For example:
 * $helper.getJavaDateTimeFormat(2, 2).format($issue.created)
 * $helper.getJavaDateFormat().format($issue.created)
 * $helper.getJavaDateFormat(2, "en_US").format($issue.created)
 * $helper.getJavaDateFormat().format($issue.created)
 *
 */
public class FieldFormatters {

    private final DateTimeFormatterFactory dateTimeFormatterFactory;

    public FieldFormatters(DateTimeFormatterFactory dateTimeFormatterFactory) {
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
    }

    public DateTimeFormatter getJiraDateTimeFormatter() {
        return dateTimeFormatterFactory.formatter();
    }

    public DateTimeFormatter getJiraDateTimeFormatter(String styleName) {
        try {
            // Style names must match a DateTimeStyle constant exactly, case included. An unknown
            // or null name makes valueOf throw, and the catch falls back to the default JIRA
            // formatter.
            return dateTimeFormatterFactory.formatter().withStyle(DateTimeStyle.valueOf(styleName));
        } catch (Exception e) {
            return getJiraDateTimeFormatter();
        }
    }

    public DateFormat getJavaDateFormat() {
        return DateFormat.getDateInstance();
    }

    public DateFormat getJavaDateFormat(int style) {
        return DateFormat.getDateInstance(style);
    }

    public DateFormat getJavaDateFormat(int style, String locale) {
        // The locale string is split on underscores. "en" gives Locale("en") and "en_US" gives
        // Locale("en", "US"). With three or more parts, the first three become language, country
        // and variant. A blank or null string uses the default-locale formatter.
        String[] localeParts = StringUtils.isNotBlank(locale) ? locale.split("_") : null;

        if (localeParts == null) {
            return getJavaDateFormat(style);
        } else if (localeParts.length == 1) {
            return DateFormat.getDateInstance(style, new Locale(localeParts[0]));
        } else if (localeParts.length == 2) {
            return DateFormat.getDateInstance(style, new Locale(localeParts[0], localeParts[1]));
        } else {
            return DateFormat.getDateInstance(style, new Locale(localeParts[0], localeParts[1], localeParts[2]));
        }
    }

    public DateFormat getJavaDateTimeFormat() {
        return DateFormat.getDateTimeInstance();
    }

    public DateFormat getJavaDateTimeFormat(int dateStyle, int timeStyle) {
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle);
    }

    public DateFormat getJavaDateTimeFormat(int dateStyle, int timeStyle, String locale) {
        // Uses the same underscore locale parsing as getJavaDateFormat(int, String), with both
        // date and time styles passed through.
        String[] localeParts = StringUtils.isNotBlank(locale) ? locale.split("_") : null;

        if (localeParts == null) {
            return getJavaDateTimeFormat(dateStyle, timeStyle);
        } else if (localeParts.length == 1) {
            return DateFormat.getDateTimeInstance(dateStyle, timeStyle, new Locale(localeParts[0]));
        } else if (localeParts.length == 2) {
            return DateFormat.getDateTimeInstance(dateStyle, timeStyle, new Locale(localeParts[0], localeParts[1]));
        } else {
            return DateFormat.getDateTimeInstance(dateStyle, timeStyle, new Locale(localeParts[0], localeParts[1], localeParts[2]));
        }
    }

    public DateFormat getJavaDateTimeFormat(String pattern) {
        // A blank pattern falls back to the default date-time format. Otherwise a new
        // SimpleDateFormat is built on each call, and an invalid pattern throws
        // IllegalArgumentException from its constructor.
        return StringUtils.isNotBlank(pattern) ? new SimpleDateFormat(pattern) : DateFormat.getDateTimeInstance();
    }

    public String formatSafely(DateFormat dateFormat, Object value) {
        try {
            // Anything that is not a Date, including null, formats as an empty string instead of
            // throwing into the template.
            if (!(value instanceof Date)) {
                return "";
            }
            return formatSafely(dateFormat, (Date) value);

        } catch (Exception e) {
            return "";
        }
    }

    public String formatSafely(DateFormat dateFormat, Date value) {
        try {
            // Any failure, such as a null formatter or null value, becomes an empty string.
            return dateFormat.format(value);
        } catch (Exception e) {
            return "";
        }
    }

    public String formatSafely(DateTimeFormatter dateFormat, Date value) {
        try {
            return dateFormat.format(value);
        } catch (Exception e) {
            return "";
        }
    }

    public String formatSafely(DateTimeFormatter dateFormat, Object value) {
        try {
            // Applies the same non-Date rule as the DateFormat overload, but with a JIRA
            // formatter.
            if (!(value instanceof Date)) {
                return "";
            }
            return formatSafely(dateFormat, (Date) value);

        } catch (Exception e) {
            return "";
        }
    }

}
