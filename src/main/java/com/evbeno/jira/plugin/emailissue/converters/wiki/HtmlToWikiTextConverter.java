/*
 * Parses the HTML with jsoup and walks the body recursively into one TextOutput, which trims line
 * ends and caps blank lines. render chooses the handling for each tag. Headings, the inline
 * markers, tables and links first render their children into a separate TextOutput through
 * renderToString, and then flatten or re-wrap that text. Ordinary text passes through escape so
 * that it cannot form markup by accident. listPrefix carries the "*" and "#" markers of the
 * enclosing lists down the recursion. Image links look up the attachment list given at
 * construction by Content-ID.
 */
package com.evbeno.jira.plugin.emailissue.converters.wiki;

import com.evbeno.jira.plugin.emailissue.converters.TextOutput;
import com.evbeno.jira.plugin.emailissue.converters.TextConverter;
import com.evbeno.jira.plugin.emailissue.handler.RichTextMailUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns the HTML of a mail into wiki markup. Inline images that refer to a mail part by
 * Content-ID ("cid:...") become image links to the attachment created from that part, so the
 * attachments of the mail must be given. Tags without a wiki form keep only their text; script,
 * style and head content is dropped.
 */
public class HtmlToWikiTextConverter implements TextConverter {

    /**
     * The declaration must stand at the start of the style or after a ";", so "background-color"
     * does not match. Group 1 is the value up to the next ";". For example "font-size:9pt; color:
     * Red" yields "Red".
     */
    private static final Pattern STYLE_COLOR = Pattern.compile("(?:^|;)\\s*color\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Values such as "rgb(1,2,3)", or anything containing spaces, fail this pattern, and the
     * colour is then dropped.
     */
    private static final Pattern SAFE_COLOR = Pattern.compile("#?[a-zA-Z0-9]+");

    private final List<Attachment> attachments;

    /**
     * A null list counts as no attachments.
     */
    public HtmlToWikiTextConverter(List<Attachment> attachments) {
        this.attachments = attachments == null ? Collections.<Attachment>emptyList() : attachments;
    }

    @Override
    public String convert(@Nonnull String html) throws IOException {
        final Document document = Jsoup.parse(html);
        final TextOutput out = new TextOutput();
        // An empty listPrefix means the walk starts outside any list.
        renderChildren(document.body(), out, "", false);
        return out.result();
    }

    private void renderChildren(Element element, TextOutput out, String listPrefix, boolean inPre) {
        for (Node child : element.childNodes()) {
            render(child, out, listPrefix, inPre);
        }
    }

    private void render(Node node, TextOutput out, String listPrefix, boolean inPre) {
        if (node instanceof TextNode) {
            final String text = ((TextNode) node).getWholeText().replace('\u00a0', ' ');
            if (inPre) {
                // Preformatted text is copied unescaped, because the noformat macro shows it
                // literally.
                out.raw(text);
            } else {
                // Escaping follows collapsing, so "[x]" in text becomes "\[x\]".
                out.text(escape(TextOutput.collapseWhitespace(text)));
            }
            return;
        }
        if (!(node instanceof Element)) {
            // comments and script data
            return;
        }
        final Element el = (Element) node;
        final String tag = el.normalName();

        // Inside pre only br adds anything beyond text; other descendants keep just their raw text
        // nodes.
        if (inPre) {
            if ("br".equals(tag)) {
                out.raw("\n");
            } else {
                renderChildren(el, out, listPrefix, true);
            }
            return;
        }

        if ("script".equals(tag) || "style".equals(tag) || "head".equals(tag) || "title".equals(tag)
                || "meta".equals(tag) || "link".equals(tag) || "noscript".equals(tag)) {
            return;
        }
        if ("br".equals(tag)) {
            out.lineBreak();
        } else if ("p".equals(tag)) {
            out.newlines(2);
            renderChildren(el, out, listPrefix, false);
            out.newlines(2);
        } else if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
            // A heading must fit on one line, so its content is flattened: "<h2>Intro</h2>" gives
            // "h2. Intro". An empty heading writes only the spacing.
            out.newlines(2);
            final String content = TextOutput.singleLine(renderToString(el, listPrefix));
            if (content.length() > 0) {
                out.raw(tag + ". " + content);
            }
            out.newlines(2);
        } else if ("blockquote".equals(tag)) {
            // The quote macros are written on lines of their own, around the rendered content.
            out.newlines(1);
            out.raw("{quote}");
            out.newlines(1);
            renderChildren(el, out, listPrefix, false);
            out.newlines(1);
            out.raw("{quote}");
            out.newlines(1);
        } else if ("pre".equals(tag)) {
            out.newlines(1);
            // The newline after the opening macro and the one before the closing macro keep both
            // macros off the content lines.
            out.raw("{noformat}\n");
            renderChildren(el, out, listPrefix, true);
            out.raw("\n{noformat}");
            out.newlines(1);
        } else if ("hr".equals(tag)) {
            out.newlines(1);
            out.raw("----");
            out.newlines(1);
        } else if ("ul".equals(tag) || "ol".equals(tag)) {
            renderList(el, out, listPrefix);
        } else if ("li".equals(tag)) {
            // a list item outside any list
            renderListItem(el, out, listPrefix + "*");
        } else if ("table".equals(tag)) {
            renderTable(el, out, listPrefix);
        } else if ("a".equals(tag)) {
            renderLink(el, out, listPrefix);
        } else if ("img".equals(tag)) {
            renderImage(el, out);
        } else if ("b".equals(tag) || "strong".equals(tag)) {
            // Each pair of markers goes through wrap, which puts them round every line of the
            // content.
            wrap(el, out, listPrefix, "*", "*");
        } else if ("i".equals(tag) || "em".equals(tag) || "cite".equals(tag) || "dfn".equals(tag) || "var".equals(tag)) {
            wrap(el, out, listPrefix, "_", "_");
        } else if ("u".equals(tag) || "ins".equals(tag)) {
            wrap(el, out, listPrefix, "+", "+");
        } else if ("s".equals(tag) || "strike".equals(tag) || "del".equals(tag)) {
            wrap(el, out, listPrefix, "-", "-");
        } else if ("sup".equals(tag)) {
            wrap(el, out, listPrefix, "^", "^");
        } else if ("sub".equals(tag)) {
            wrap(el, out, listPrefix, "~", "~");
        } else if ("code".equals(tag) || "tt".equals(tag) || "kbd".equals(tag) || "samp".equals(tag)) {
            wrap(el, out, listPrefix, "{{", "}}");
        } else if (isBlock(tag)) {
            out.newlines(1);
            // A block element can still carry a colour, which renderColored turns into a colour
            // macro.
            renderColored(el, out, listPrefix);
            out.newlines(1);
        } else {
            renderColored(el, out, listPrefix);
        }
    }

    /**
     * A font colour or a CSS colour becomes a colour macro around the content; anything else just
     * renders the content.
     */
    private void renderColored(Element el, TextOutput out, String listPrefix) {
        final String color = colorOf(el);
        if (color != null) {
            wrap(el, out, listPrefix, "{color:" + color + "}", "{color}");
        } else {
            renderChildren(el, out, listPrefix, false);
        }
    }

    private static String colorOf(Element el) {
        String color = null;
        // The font color attribute wins. The style attribute is read only when it is absent,
        // including on a font tag.
        if ("font".equals(el.normalName()) && el.hasAttr("color")) {
            color = el.attr("color");
        } else if (el.hasAttr("style")) {
            final Matcher m = STYLE_COLOR.matcher(el.attr("style"));
            if (m.find()) {
                color = m.group(1);
            }
        }
        color = StringUtils.trimToNull(color);
        // Only simple names and hex values are kept, so the macro cannot be broken by the value.
        if (color == null || !SAFE_COLOR.matcher(color).matches()) {
            return null;
        }
        // The value is lower-cased, so "#FF0000" becomes "#ff0000".
        return color.toLowerCase(Locale.ENGLISH);
    }

    private static boolean isBlock(String tag) {
        return "div".equals(tag) || "section".equals(tag) || "article".equals(tag) || "header".equals(tag)
                || "footer".equals(tag) || "address".equals(tag) || "center".equals(tag) || "form".equals(tag)
                || "fieldset".equals(tag) || "dl".equals(tag) || "dt".equals(tag) || "dd".equals(tag)
                || "main".equals(tag) || "nav".equals(tag) || "aside".equals(tag) || "figure".equals(tag)
                || "figcaption".equals(tag) || "tr".equals(tag) || "caption".equals(tag);
    }

    /**
     * The markers go round each non-blank line of the content, inside any surrounding spaces,
     * since wiki markup does not span lines or start with a space.
     */
    private void wrap(Element el, TextOutput out, String listPrefix, String open, String close) {
        // For example, content " bold \nnext" with "*" becomes " *bold* \n*next*". Blank lines are
        // kept unmarked.
        final String content = renderToString(el, listPrefix);
        final StringBuilder wrapped = new StringBuilder();
        final String[] lines = content.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                wrapped.append('\n');
            }
            final String line = lines[i];
            final String trimmed = line.trim();
            if (trimmed.length() == 0) {
                wrapped.append(line);
            } else {
                // The trimmed text starts with a non-space character and the line's leading part
                // is whitespace, so its first occurrence is where the content starts.
                final int start = line.indexOf(trimmed);
                wrapped.append(line, 0, start).append(open).append(trimmed).append(close)
                        .append(line.substring(start + trimmed.length()));
            }
        }
        // rendered adds the lines with forced breaks, and TextOutput drops the space left at the
        // start of each line.
        out.rendered(wrapped.toString());
    }

    private void renderList(Element list, TextOutput out, String listPrefix) {
        final String marker = "ol".equals(list.normalName()) ? "#" : "*";
        // A blank line keeps a list apart from a neighbouring list of the other kind.
        final int spacing = listPrefix.length() == 0 ? 2 : 1;
        out.newlines(spacing);
        for (Node child : list.childNodes()) {
            if (child instanceof Element && "li".equals(((Element) child).normalName())) {
                // The item prefix adds this list's marker to the outer ones. For example, an ol
                // inside a ul item gets "*#".
                renderListItem((Element) child, out, listPrefix + marker);
            } else if (child instanceof Element) {
                final String tag = ((Element) child).normalName();
                if ("ul".equals(tag) || "ol".equals(tag)) {
                    // A list placed directly inside a list nests one level deeper, without an item
                    // of its own.
                    renderList((Element) child, out, listPrefix + marker);
                } else {
                    // Any other element child is treated as an item.
                    renderListItem((Element) child, out, listPrefix + marker);
                }
            } else if (child instanceof TextNode && !((TextNode) child).isBlank()) {
                // Loose non-blank text becomes an item line of its own, escaped like other text.
                out.newlines(1);
                out.raw(listPrefix + marker + " " + escape(TextOutput.collapseWhitespace(((TextNode) child).getWholeText()).trim()));
            }
        }
        out.newlines(spacing);
    }

    /**
     * The item's own content goes on one line after the prefix; nested lists follow on their own
     * lines with a longer prefix.
     */
    private void renderListItem(Element item, TextOutput out, String prefix) {
        final TextOutput line = new TextOutput();
        final List<Element> nestedLists = new ArrayList<Element>();
        for (Node child : item.childNodes()) {
            if (child instanceof Element && ("ul".equals(((Element) child).normalName()) || "ol".equals(((Element) child).normalName()))) {
                nestedLists.add((Element) child);
            } else {
                // Rendering with the item's prefix means a list reached through another tag inside
                // the item nests under it.
                render(child, line, prefix, false);
            }
        }
        final String content = TextOutput.singleLine(line.content());
        out.newlines(1);
        // For example, prefix "*#" with content "Step" gives "*# Step". An empty item still writes
        // its prefix and a space.
        out.raw(prefix + " " + content);
        out.newlines(1);
        for (Element nested : nestedLists) {
            // The nested list gets the item's prefix; renderList then appends its own marker.
            renderList(nested, out, prefix);
        }
    }

    private void renderTable(Element table, TextOutput out, String listPrefix) {
        out.newlines(1);
        for (Element row : TextOutput.rowsOf(table)) {
            final StringBuilder line = new StringBuilder();
            // Records the type of the row's last cell, which decides the closing bar.
            boolean lastHeader = false;
            for (Element cell : row.children()) {
                final String tag = cell.normalName();
                if (!"td".equals(tag) && !"th".equals(tag)) {
                    continue;
                }
                lastHeader = "th".equals(tag);
                String content = TextOutput.singleLine(renderToString(cell, listPrefix));
                if (content.length() == 0) {
                    // An empty cell becomes a space so that two bars do not run together into
                    // "||", the header marker.
                    content = " ";
                }
                // A th "Name" followed by a td "Bob" gives "||Name|Bob|".
                line.append(lastHeader ? "||" : "|").append(content);
            }
            // A row without td or th cells is skipped.
            if (line.length() > 0) {
                line.append(lastHeader ? "||" : "|");
                out.newlines(1);
                out.raw(line.toString());
                out.newlines(1);
            }
        }
        out.newlines(1);
    }


    private void renderLink(Element link, TextOutput out, String listPrefix) {
        final String href = StringUtils.trimToEmpty(link.attr("href"));
        // The text comes through renderToString, so it is already escaped and may carry markers
        // such as "*".
        final String text = TextOutput.singleLine(renderToString(link, listPrefix));
        final String lowerHref = href.toLowerCase(Locale.ENGLISH);
        // Empty, fragment-only and javascript: links keep only their text.
        if (href.length() == 0 || href.startsWith("#") || lowerHref.startsWith("javascript:")) {
            out.rendered(text);
            return;
        }
        // Pipes and brackets are percent-encoded so the address cannot end the link markup early.
        final String target = href.replace("|", "%7C").replace("]", "%5D").replace("[", "%5B");
        // The backslashes that escape added are removed, so text that repeats the address still
        // compares equal to it.
        final String plainText = text.replace("\\", "");
        if (text.length() == 0 || plainText.equals(href)
                || (lowerHref.startsWith("mailto:") && plainText.equalsIgnoreCase(href.substring("mailto:".length())))) {
            // A link without text, or whose text is the address itself (for mailto, the bare
            // address), is written as the address alone.
            out.text("[" + target + "]");
        } else {
            out.text("[" + text + "|" + target + "]");
        }
    }

    private void renderImage(Element img, TextOutput out) {
        final String src = StringUtils.trimToEmpty(img.attr("src"));
        final String lowerSrc = src.toLowerCase(Locale.ENGLISH);
        String target = null;
        // A cid: source that matches no attachment leaves the target null, and the alt text is
        // shown instead.
        if (lowerSrc.startsWith("cid:")) {
            final Attachment attachment = findByContentId(src.substring("cid:".length()));
            if (attachment != null) {
                target = attachmentName(attachment);
            }
        } else if (src.length() > 0 && !lowerSrc.startsWith("data:")) {
            target = src;
        }
        if (StringUtils.isBlank(target)) {
            // An image with nothing to point at keeps its alternative text.
            out.text(escape(TextOutput.collapseWhitespace(img.attr("alt"))));
        } else {
            // "!" and "|" are percent-encoded so the name cannot close the image markup; the name
            // "a.png" gives "!a.png!".
            out.text("!" + target.replace("!", "%21").replace("|", "%7C") + "!");
        }
    }

    private Attachment findByContentId(String cid) {
        // Angle brackets are stripped from both sides and case is ignored. The first match in list
        // order wins, and null entries are skipped.
        final String wanted = StringUtils.strip(StringUtils.trimToEmpty(cid), "<>");
        if (wanted.length() == 0) {
            return null;
        }
        for (Attachment attachment : attachments) {
            if (attachment != null && wanted.equalsIgnoreCase(StringUtils.strip(StringUtils.trimToEmpty(attachment.getContentId()), "<>"))) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Inline parts are stored on the issue under a name built from their file name and
     * Content-ID, so the image link uses that name.
     */
    private static String attachmentName(Attachment attachment) {
        // A part without a Content-ID keeps its plain file name. A null file name leaves the
        // target blank, so renderImage shows the alt text.
        if (StringUtils.isNotBlank(attachment.getContentId()) && attachment.getFileName() != null) {
            return RichTextMailUtils.buildAttachmentName(attachment.getFileName(), attachment.getContentId());
        }
        return attachment.getFileName();
    }

    private String renderToString(Element el, String listPrefix) {
        final TextOutput sub = new TextOutput();
        renderChildren(el, sub, listPrefix, false);
        // content() is used rather than result(), so the surrounding spaces survive for callers
        // such as wrap.
        return sub.content();
    }

    /**
     * Escapes text so that it shows as written: brackets, braces, pipes and exclamation marks
     * always, and the inline markers (* _ + ^ ~ - ?) where they could open or close markup,
     * i.e. next to a word on one side and a space or the edge on the other. A "#", "*" or "-"
     * followed by a space at the start would begin a list.
     */
    static String escape(String text) {
        final StringBuilder sb = new StringBuilder(text.length() + 8);
        final int n = text.length();
        for (int i = 0; i < n; i++) {
            final char c = text.charAt(i);
            // Past either end of the string the neighbour counts as a space, so both ends behave
            // like whitespace.
            final char prev = i > 0 ? text.charAt(i - 1) : ' ';
            final char next = i + 1 < n ? text.charAt(i + 1) : ' ';
            boolean escapeIt = false;
            switch (c) {
                case '{':
                case '}':
                case '[':
                case ']':
                case '|':
                case '!':
                    escapeIt = true;
                    break;
                case '#':
                    // A "#" is escaped only at index 0 of the given string and only when a space
                    // follows.
                    escapeIt = i == 0 && next == ' ';
                    break;
                case '*':
                case '_':
                case '+':
                case '^':
                case '~':
                case '-':
                case '?':
                    // In "a *b" the "*" opens (space before, letter after) and becomes "\*". In
                    // "2*3" it neither opens nor closes, since both neighbours are digits, and
                    // stays as it is.
                    final boolean opens = !Character.isLetterOrDigit(prev) && !Character.isWhitespace(next);
                    final boolean closes = !Character.isWhitespace(prev) && !Character.isLetterOrDigit(next);
                    // "* item" at the start neither opens nor closes, because the space after it
                    // and the edge before it both count as whitespace; the extra clause still
                    // escapes it.
                    escapeIt = opens || closes || (i == 0 && next == ' ' && (c == '*' || c == '-'));
                    break;
                default:
                    break;
            }
            if (escapeIt) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
