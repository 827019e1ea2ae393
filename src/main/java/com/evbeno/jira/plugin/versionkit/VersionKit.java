/*
 * Turns version text into a SoftwareVersion that holds the text's leading dotted integers, and
 * orders versions number by number. parse splits on dots and keeps each part's leading digits. It
 * stops at the first part that has no leading digit or that carries a qualifier. version builds
 * the same type from numbers given directly. Comparison pads the shorter version with zeros, and
 * equals and hashCode follow that padding, so versions that compare equal also hash equal.
 */
package com.evbeno.jira.plugin.versionkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Parses and compares dotted application versions such as "6.4.14" or "7.0.0-m01".
 */
public class VersionKit {

    /**
     * Reads the leading dotted numbers of the text: "6.4.14" gives 6.4.14, "7.0.0-m01" gives 7.0.0
     * and "6.0-OD-05" gives 6.0. Returns null for null or blank text, or text that does not start
     * with a number.
     */
    public static SoftwareVersion parse(String text) {
        // Null or whitespace-only text returns here, before any splitting.
        if (StringUtils.isBlank(text)) {
            return null;
        }
        List<Integer> numbers = new ArrayList<Integer>();
        // The text is trimmed first, so " 6.4 " parses. The dot is escaped because split takes a
        // regular expression, in which a bare dot matches any character.
        for (String part : text.trim().split("\\.")) {
            int end = 0;
            while (end < part.length() && Character.isDigit(part.charAt(end))) {
                end++;
            }
            // A part without a leading digit ends parsing. For "6..4" the empty middle part stops
            // at 6. "v6" gives no numbers at all, so parse returns null further down.
            if (end == 0) {
                break;
            }
            // Digits beyond int range make Integer.valueOf throw, and then the whole parse gives
            // null rather than a shortened version.
            try {
                numbers.add(Integer.valueOf(part.substring(0, end)));
            } catch (NumberFormatException e) {
                // too long for an int
                return null;
            }
            // In "7.0.0-m01" the last part "0-m01" yields 0 with end at 1, so the loop stops here.
            // Later dotted parts are dropped too: "7.0-beta.2" gives 7.0.
            if (end < part.length()) {
                // a qualifier such as "-m01" ends the numeric part
                break;
            }
        }
        // Reached when the very first part has no leading digit.
        if (numbers.isEmpty()) {
            return null;
        }
        // The list is unboxed into a primitive array because SoftwareVersion stores ints.
        int[] components = new int[numbers.size()];
        for (int i = 0; i < components.length; i++) {
            components[i] = numbers.get(i);
        }
        return new SoftwareVersion(components);
    }

    /**
     * version(6, 2) is 6.2.
     */
    public static SoftwareVersion version(int major, int... more) {
        // For version(6, 2) the array becomes [6, 2]. With no extra arguments it is just [major].
        int[] components = new int[1 + more.length];
        components[0] = major;
        System.arraycopy(more, 0, components, 1, more.length);
        return new SoftwareVersion(components);
    }

    /**
     * An immutable version. Missing trailing numbers count as 0, so 6.0 equals 6.0.0.
     */
    public static class SoftwareVersion implements Comparable<SoftwareVersion> {

        /**
         * Stored as given, trailing zeros included, so toString prints 6.0 and 6.0.0 differently
         * although the two compare equal.
         */
        private final int[] components;

        private SoftwareVersion(int[] components) {
            // The clone keeps the version immutable even if the caller later changes the array it
            // passed in.
            this.components = components.clone();
        }

        /**
         * Positions past the end read as 0, which is what makes 6.0 and 6.0.0 compare equal.
         */
        private int component(int index) {
            return index < components.length ? components[index] : 0;
        }

        @Override
        public int compareTo(SoftwareVersion other) {
            // The loop runs to the longer length. Comparing 6.4 with 6.4.1 reaches index 2, where
            // 0 < 1 gives -1. A null argument throws a NullPointerException here.
            int length = Math.max(components.length, other.components.length);
            for (int i = 0; i < length; i++) {
                int a = component(i);
                int b = other.component(i);
                if (a != b) {
                    return a < b ? -1 : 1;
                }
            }
            return 0;
        }

        public boolean isLessThan(SoftwareVersion other) {
            return compareTo(other) < 0;
        }

        public boolean isGreaterThanOrEqualTo(SoftwareVersion other) {
            return compareTo(other) >= 0;
        }

        @Override
        public boolean equals(Object o) {
            // Equality goes through compareTo, so 6.0 equals 6.0.0. A null or non-version argument
            // gives false through instanceof.
            return o instanceof SoftwareVersion && compareTo((SoftwareVersion) o) == 0;
        }

        @Override
        public int hashCode() {
            // Trailing zeros are cut before hashing so that equal versions hash equal: 6.0 and
            // 6.0.0 both hash the array [6].
            int length = components.length;
            while (length > 0 && components[length - 1] == 0) {
                length--;
            }
            return Arrays.hashCode(Arrays.copyOf(components, length));
        }

        @Override
        public String toString() {
            // Prints only the stored numbers, for example 7.0.0 for parse("7.0.0-m01").
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < components.length; i++) {
                if (i > 0) {
                    sb.append('.');
                }
                sb.append(components[i]);
            }
            return sb.toString();
        }
    }
}
