/*
 * Joins collections into comma-separated text and removes or finds strings ignoring case.
 * removeAllIgnoreCase depends on containsIgnoreCase, which tries an exact match before a
 * case-insensitive scan.
 */
package com.evbeno.jira.plugin.emailissue.util;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class CollectionUtils {

    /**
     * Skips nulls and items whose toString is empty, and adds commas without spaces. For example,
     * [a, null, "", b] gives "a,b"; an empty collection gives "" and null gives null.
     */
    public static <T> String toString(Collection<T> items) {
        if(items==null) {
            return null;
        }
        StringBuilder list = new StringBuilder();
        for(T value: items) {
            if(value!=null && !StringUtils.isEmpty(value.toString())) { //skip empty & null values
                if(list.length() > 0) list.append(",");
                list.append(value.toString());
            }
        }
        return list.toString();
    }

    public static void removeAllIgnoreCase(Collection<String> values, Collection<String> valuesToRemove) {
        if(values==null || values.isEmpty() || valuesToRemove==null || valuesToRemove.isEmpty()) {
            return;
        }
        // removeAll drops exact matches first, then the loop removes what matches only ignoring
        // case. For example, removing ["ABC"] from ["abc", "x"] leaves ["x"]. values must support
        // removal.
        values.removeAll(valuesToRemove); //first try simple removing
        Iterator<String> itr = values.iterator();
        while (itr.hasNext()) { //then remove those that have different case
            String value = itr.next();
            if (containsIgnoreCase(valuesToRemove, value)) {
                itr.remove();
            }
        }
    }

    public static boolean containsIgnoreCase(Collection<String> values, String value) {
        // A blank value is never reported as contained, even if the collection holds it.
        if(values==null || values.isEmpty() || StringUtils.isBlank(value)) {
            return false;
        }
        boolean contains = values.contains(value); //first try simple equality
        // The loop stops at the first hit; when the exact contains already succeeded, it breaks
        // before comparing anything.
        for(String item: values) { //then check equalsIgnoreCase but only if exact string equality didn't work
            if(contains) break;
            contains = item.equalsIgnoreCase(value);
        }
        return contains;
    }
}
