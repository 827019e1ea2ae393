package com.evbeno.jira.plugin.emailissue.converters.text;

import com.evbeno.jira.plugin.emailissue.converters.TextConverter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns HTML into readable plain text. Paragraphs and headings are separated by a blank line,
 * other blocks and line breaks start a new line, list items get "* " or their number, table cells
 * are joined with " | ", and a link whose text differs from its address keeps the address in
 * brackets after the text. Images show their alternative text. Script, style and head content is
 * dropped.
 */
public class HtmlToTextConverter implements TextConverter {

    @Override
    public String convert(@Nonnull String html) throws IOException {
        final Document document = Jsoup.parse(html);
        final Out out = new Out();
        renderChildren(document.body(), out, "", false);
        return out.result();
    }

    private void renderChildren(Element element, Out out, String indent, boolean inPre) {
        for (Node child : element.childNodes()) {
            render(child, out, indent, inPre);
        }
    }

    private void render(Node node, Out out, String indent, boolean inPre) {
        if (node instanceof TextNode) {
            final String text = ((TextNode) node).getWholeText().replace('\u00a0', ' ');
            if (inPre) {
                out.raw(text);
            } else {
                out.text(collapseWhitespace(text));
            }
            return;
        }
        if (!(node instanceof Element)) {
            return;
        }
        final Element el = (Element) node;
        final String tag = el.normalName();

        if (inPre) {
            if ("br".equals(tag)) {
                out.raw("\n");
            } else {
                renderChildren(el, out, indent, true);
            }
            return;
        }

        if ("script".equals(tag) || "style".equals(tag) || "head".equals(tag) || "title".equals(tag)
                || "meta".equals(tag) || "link".equals(tag) || "noscript".equals(tag)) {
            return;
        }
        if ("br".equals(tag)) {
            out.lineBreak();
        } else if ("p".equals(tag) || isHeading(tag)) {
            out.newlines(2);
            renderChildren(el, out, indent, false);
            out.newlines(2);
        } else if ("pre".equals(tag)) {
            out.newlines(1);
            renderChildren(el, out, indent, true);
            out.newlines(1);
        } else if ("hr".equals(tag)) {
            out.newlines(1);
            out.raw("----");
            out.newlines(1);
        } else if ("ul".equals(tag) || "ol".equals(tag)) {
            renderList(el, out, indent);
        } else if ("table".equals(tag)) {
            renderTable(el, out, indent);
        } else if ("a".equals(tag)) {
            renderLink(el, out, indent);
        } else if ("img".equals(tag)) {
            out.text(collapseWhitespace(el.attr("alt")));
        } else if (isBlock(tag)) {
            out.newlines(1);
            renderChildren(el, out, indent, false);
            out.newlines(1);
        } else {
            renderChildren(el, out, indent, false);
        }
    }

    private static boolean isHeading(String tag) {
        return tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6';
    }

    private static boolean isBlock(String tag) {
        return "div".equals(tag) || "section".equals(tag) || "article".equals(tag) || "header".equals(tag)
                || "footer".equals(tag) || "address".equals(tag) || "center".equals(tag) || "form".equals(tag)
                || "fieldset".equals(tag) || "dl".equals(tag) || "dt".equals(tag) || "dd".equals(tag)
                || "main".equals(tag) || "nav".equals(tag) || "aside".equals(tag) || "figure".equals(tag)
                || "figcaption".equals(tag) || "blockquote".equals(tag) || "li".equals(tag) || "tr".equals(tag)
                || "caption".equals(tag);
    }

    /**
     * Items of an unordered list start with "* ", those of an ordered list with their number;
     * nested lists are indented by two spaces per level.
     */
    private void renderList(Element list, Out out, String indent) {
        final boolean ordered = "ol".equals(list.normalName());
        int number = 1;
        out.newlines(1);
        for (Element child : list.children()) {
            final String tag = child.normalName();
            if ("ul".equals(tag) || "ol".equals(tag)) {
                renderList(child, out, indent + "  ");
                continue;
            }
            final Out line = new Out();
            final List<Element> nestedLists = new ArrayList<Element>();
            for (Node itemChild : child.childNodes()) {
                if (itemChild instanceof Element && ("ul".equals(((Element) itemChild).normalName()) || "ol".equals(((Element) itemChild).normalName()))) {
                    nestedLists.add((Element) itemChild);
                } else {
                    render(itemChild, line, indent + "  ", false);
                }
            }
            out.newlines(1);
            out.raw(indent + (ordered ? (number++) + ". " : "* ") + singleLine(line.content()));
            out.newlines(1);
            for (Element nested : nestedLists) {
                renderList(nested, out, indent + "  ");
            }
        }
        out.newlines(1);
    }

    private void renderTable(Element table, Out out, String indent) {
        out.newlines(1);
        for (Element row : rowsOf(table)) {
            final List<String> cells = new ArrayList<String>();
            for (Element cell : row.children()) {
                if ("td".equals(cell.normalName()) || "th".equals(cell.normalName())) {
                    final Out content = new Out();
                    renderChildren(cell, content, indent, false);
                    cells.add(singleLine(content.content()));
                }
            }
            final String line = StringUtils.join(cells, " | ").trim();
            if (line.length() > 0) {
                out.newlines(1);
                out.raw(line);
                out.newlines(1);
            }
        }
        out.newlines(1);
    }

    private static List<Element> rowsOf(Element table) {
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

    private void renderLink(Element link, Out out, String indent) {
        final Out content = new Out();
        renderChildren(link, content, indent, false);
        final String text = content.content();
        final String href = StringUtils.trimToEmpty(link.attr("href"));
        final String lowerHref = href.toLowerCase(Locale.ENGLISH);
        out.rendered(text);
        final boolean external = lowerHref.startsWith("http:") || lowerHref.startsWith("https:")
                || lowerHref.startsWith("ftp:") || lowerHref.startsWith("mailto:");
        if (external) {
            final String address = lowerHref.startsWith("mailto:") ? href.substring("mailto:".length()) : href;
            final String shown = singleLine(text);
            if (shown.length() == 0) {
                out.text(address);
            } else if (!shown.equalsIgnoreCase(address) && !shown.equalsIgnoreCase(href)) {
                out.text(" (" + address + ")");
            }
        }
    }

    private static String singleLine(String s) {
        return collapseWhitespace(s).trim();
    }

    private static String collapseWhitespace(String s) {
        return s == null ? "" : s.replace('\u00a0', ' ').replaceAll("\\s+", " ");
    }

    /**
     * Collects the output. Spaces at line ends are dropped and no more than one blank line is kept
     * in a row, except in preformatted text.
     */
    private static final class Out {
        private final StringBuilder sb = new StringBuilder();

        /**
         * Whitespace-collapsed text; a leading space is dropped after a space or a line break.
         */
        void text(String s) {
            if (s == null || s.length() == 0) {
                return;
            }
            if (s.charAt(0) == ' ' && sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                s = s.substring(1);
            }
            sb.append(s);
        }

        void raw(String s) {
            sb.append(s);
        }

        void rendered(String s) {
            final String[] lines = s.split("\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    lineBreak();
                }
                text(lines[i]);
            }
        }

        void lineBreak() {
            trimTrailingSpaces();
            if (trailingNewlines() < 2) {
                sb.append('\n');
            }
        }

        void newlines(int count) {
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

        String content() {
            return sb.toString();
        }

        String result() {
            return sb.toString().replaceAll("^\\s+", "").replaceAll("\\s+$", "");
        }
    }
}
