/*
 * Parses the HTML with jsoup and walks the body recursively, writing everything into one
 * TextOutput, which trims spaces at line ends and caps runs of blank lines. render chooses the
 * handling for each node. Lists, tables and links first render their content into a separate
 * TextOutput and then add it back, either flattened to one line or line by line, so block breaks
 * inside an item or cell cannot split it. The inPre flag switches a whole subtree to raw copying.
 * The indent string only changes the prefix of list items.
 */
package com.evbeno.jira.plugin.emailissue.converters.text;

import com.evbeno.jira.plugin.emailissue.converters.TextOutput;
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
        final TextOutput out = new TextOutput();
        // Only the body is walked, so anything jsoup places in the head is never rendered. The
        // walk starts with no indent and outside pre.
        renderChildren(document.body(), out, "", false);
        // result trims the outer blank space. For example "<p>Hi</p>" gives "Hi": the first
        // newlines(2) does nothing on empty output, and the trailing "\n\n" is trimmed.
        return out.result();
    }

    private void renderChildren(Element element, TextOutput out, String indent, boolean inPre) {
        for (Node child : element.childNodes()) {
            render(child, out, indent, inPre);
        }
    }

    private void render(Node node, TextOutput out, String indent, boolean inPre) {
        if (node instanceof TextNode) {
            // The non-breaking space is replaced before the pre check, so preformatted text also
            // gets plain spaces.
            final String text = ((TextNode) node).getWholeText().replace('\u00a0', ' ');
            if (inPre) {
                out.raw(text);
            } else {
                // Collapsing turns "a \n  b" into "a b"; TextOutput.text then drops the leading
                // space when the output already ends in whitespace.
                out.text(TextOutput.collapseWhitespace(text));
            }
            return;
        }
        if (!(node instanceof Element)) {
            return;
        }
        final Element el = (Element) node;
        final String tag = el.normalName();

        // Inside pre only br adds anything beyond text. Every other descendant contributes just
        // its text nodes, raw, so links and images lose their form.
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
            // newlines only tops up to the count, so two paragraphs in a row share one blank line:
            // "<p>a</p><p>b</p>" gives "a\n\nb".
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
            // Only the alt text is shown; src is not used.
            out.text(TextOutput.collapseWhitespace(el.attr("alt")));
        } else if (isBlock(tag)) {
            out.newlines(1);
            renderChildren(el, out, indent, false);
            out.newlines(1);
        } else {
            // Inline and unknown tags, such as span or b, keep only their text.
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
    private void renderList(Element list, TextOutput out, String indent) {
        final boolean ordered = "ol".equals(list.normalName());
        // Numbering counts only rendered items; a list nested directly in the list does not use up
        // a number.
        int number = 1;
        out.newlines(1);
        for (Element child : list.children()) {
            final String tag = child.normalName();
            if ("ul".equals(tag) || "ol".equals(tag)) {
                renderList(child, out, indent + "  ");
                continue;
            }
            // The item is rendered on its own so that blocks inside it can be flattened by
            // singleLine onto the item's single line.
            final TextOutput line = new TextOutput();
            final List<Element> nestedLists = new ArrayList<Element>();
            for (Node itemChild : child.childNodes()) {
                if (itemChild instanceof Element && ("ul".equals(((Element) itemChild).normalName()) || "ol".equals(((Element) itemChild).normalName()))) {
                    nestedLists.add((Element) itemChild);
                } else {
                    // Passing the deeper indent means a list reached through another tag inside
                    // the item, for example a div, is indented under the item.
                    render(itemChild, line, indent + "  ", false);
                }
            }
            out.newlines(1);
            // Any child element other than a list counts as an item. For example, the third item
            // "Text" of an ordered list at indent "  " gives "  3. Text".
            out.raw(indent + (ordered ? (number++) + ". " : "* ") + TextOutput.singleLine(line.content()));
            out.newlines(1);
            for (Element nested : nestedLists) {
                renderList(nested, out, indent + "  ");
            }
        }
        out.newlines(1);
    }

    private void renderTable(Element table, TextOutput out, String indent) {
        out.newlines(1);
        // rowsOf leaves out the rows of nested tables; a nested table is rendered inside its cell
        // and then flattened into that cell.
        for (Element row : TextOutput.rowsOf(table)) {
            final List<String> cells = new ArrayList<String>();
            for (Element cell : row.children()) {
                if ("td".equals(cell.normalName()) || "th".equals(cell.normalName())) {
                    final TextOutput content = new TextOutput();
                    renderChildren(cell, content, indent, false);
                    // Each cell becomes one line, so for cells "A" and "B" the row reads "A | B".
                    cells.add(TextOutput.singleLine(content.content()));
                }
            }
            final String line = StringUtils.join(cells, " | ").trim();
            // A row with no td or th cells gives an empty line and is skipped.
            if (line.length() > 0) {
                out.newlines(1);
                out.raw(line);
                out.newlines(1);
            }
        }
        out.newlines(1);
    }


    private void renderLink(Element link, TextOutput out, String indent) {
        // The link text is rendered on its own so that it can be compared with the address.
        final TextOutput content = new TextOutput();
        renderChildren(link, content, indent, false);
        final String text = content.content();
        final String href = StringUtils.trimToEmpty(link.attr("href"));
        final String lowerHref = href.toLowerCase(Locale.ENGLISH);
        // rendered re-adds the text line by line, so a br inside the link still breaks the line.
        // The text is always written before the address is considered.
        out.rendered(text);
        // Only these schemes add an address. Relative links and anchors show their text alone.
        final boolean external = lowerHref.startsWith("http:") || lowerHref.startsWith("https:")
                || lowerHref.startsWith("ftp:") || lowerHref.startsWith("mailto:");
        if (external) {
            // "mailto:" is removed, so the shown address is the bare e-mail address.
            final String address = lowerHref.startsWith("mailto:") ? href.substring("mailto:".length()) : href;
            final String shown = TextOutput.singleLine(text);
            // A link with no text shows the address in its place.
            if (shown.length() == 0) {
                out.text(address);
            } else if (!shown.equalsIgnoreCase(address) && !shown.equalsIgnoreCase(href)) {
                out.text(" (" + address + ")");
            }
        }
    }
}
