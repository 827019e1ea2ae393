package com.evbeno.jira.plugin.emailissue.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Comma-separated storage of arrays in single configuration columns.
 */
public class ArrayUtils {

    private static final String SEPARATOR = ",";

    /**
     * Splits "1,2, 3" into {1, 2, 3}. Blank or non-numeric parts are left out; a null or blank
     * string gives an empty array.
     */
    public static Long[] getLongArray(String csv) {
        List<Long> values = new ArrayList<Long>();
        if (StringUtils.isNotBlank(csv)) {
            for (String part : csv.split(SEPARATOR)) {
                String trimmed = part.trim();
                if (trimmed.length() > 0) {
                    try {
                        values.add(Long.valueOf(trimmed));
                    } catch (NumberFormatException e) {
                        // not an id: skipped
                    }
                }
            }
        }
        return values.toArray(new Long[values.size()]);
    }

    /**
     * Joins with ",". A null or empty array gives null, so reading it back gives an empty array
     * rather than one empty entry.
     */
    public static String join(String[] values) {
        return values == null || values.length == 0 ? null : StringUtils.join(values, SEPARATOR);
    }

    public static String join(Long[] values) {
        return values == null || values.length == 0 ? null : StringUtils.join(values, SEPARATOR);
    }

    /**
     * A null array contains nothing; a null value matches a null element.
     */
    public static <T> boolean isInArray(T[] array, T value) {
        if (array != null) {
            for (T element : array) {
                if (ObjectUtils.equals(element, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
