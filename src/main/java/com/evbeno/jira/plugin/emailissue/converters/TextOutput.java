package com.evbeno.jira.plugin.emailissue.converters;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * Collects the text of the HTML converters. Spaces at line starts and ends are dropped, and no more than one blank
 * line is kept in a row, except in text added with raw.
 */
public final class TextOutput {
    private final StringBuilder sb = new StringBuilder();

    /**
     * Whitespace-collapsed text; a leading space is dropped at a line start or after a space.
     * At the very start it is kept, since the text may yet be added to other output.
     */
    public void text(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        if (s.charAt(0) == ' ' && sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
            s = s.substring(1);
        }
        sb.append(s);
    }

    public void raw(String s) {
        sb.append(s);
    }

    /**
     * Text rendered by another TextOutput: lines are added one by one, with breaks between them.
     */
    public void rendered(String s) {
        final String[] lines = s.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                lineBreak();
            }
            text(lines[i]);
        }
    }

    /**
     * A forced break: always adds one, up to a blank line.
     */
    public void lineBreak() {
        trimTrailingSpaces();
        if (trailingNewlines() < 2) {
            sb.append('\n');
        }
    }

    /**
     * Makes the output end with at least count line breaks, unless it is still empty.
     */
    public void newlines(int count) {
        trimTrailingSpaces();
        if (sb.length() == 0) {
            return;
        }
        for (int have = trailingNewlines(); have < count; have++) {
            sb.append('\n');
        }
    }

    private void trimTrailingSpaces() {
        int end = sb.length();
        while (end > 0 && (sb.charAt(end - 1) == ' ' || sb.charAt(end - 1) == '\t')) {
            end--;
        }
        sb.setLength(end);
    }

    private int trailingNewlines() {
        int count = 0;
        for (int i = sb.length() - 1; i >= 0 && sb.charAt(i) == '\n'; i--) {
            count++;
        }
        return count;
    }

    /**
     * The output as collected, for adding to other output.
     */
    public String content() {
        return sb.toString();
    }

    /**
     * The final text, without leading and trailing blank space.
     */
    public String result() {
        return sb.toString().replaceAll("^\\s+", "").replaceAll("\\s+$", "");
    }

    /**
     * Whitespace runs, non-breaking spaces included, become one space; null becomes "".
     */
    public static String collapseWhitespace(String s) {
        return s == null ? "" : s.replace('\u00a0', ' ').replaceAll("\\s+", " ");
    }

    public static String singleLine(String s) {
        return collapseWhitespace(s).trim();
    }

    /**
     * The rows of this table only, not those of tables nested in its cells.
     */
    public static List<Element> rowsOf(Element table) {
        final List<Element> rows = new ArrayList<Element>();
        for (Element child : table.children()) {
            final String tag = child.normalName();
            if ("tr".equals(tag)) {
                rows.add(child);
            } else if ("thead".equals(tag) || "tbody".equals(tag) || "tfoot".equals(tag)) {
                for (Element row : child.children()) {
                    if ("tr".equals(row.normalName())) {
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }
}
