package com.evbeno.jira.plugin.emailissue.util;

/**
 * Null-safe comparisons for the entity comparators. "Null high" puts null after every value,
 * "null low" puts it before; two nulls are equal.
 */
public class ComparatorUtils {

    public static <T extends Comparable<? super T>> int compareNullHigh(T o1, T o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return 1;
        } else if (o2 == null) {
            return -1;
        }
        return o1.compareTo(o2);
    }

    public static <T extends Comparable<? super T>> int compareNullLow(T o1, T o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        }
        return o1.compareTo(o2);
    }
}
