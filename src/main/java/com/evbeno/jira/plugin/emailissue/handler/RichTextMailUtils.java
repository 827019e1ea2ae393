package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.issue.Issue;
import com.atlassian.mail.MailUtils;
import com.evbeno.jira.plugin.emailissue.converters.ConverterFactory;
import com.evbeno.jira.plugin.emailissue.template.Renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Reads the text and HTML bodies of incoming mail, cuts bodies at split patterns and names the
 * attachments made from inline parts.
 */
public class RichTextMailUtils {

    private static final Logger logger = Logger.getLogger(RichTextMailUtils.class);

    private RichTextMailUtils() {
    }

    /**
     * Cuts the body before the earliest match of any of the patterns, e.g. with the pattern
     * "-----Original Message-----" the quoted mail below that line is dropped. Patterns are Java
     * regular expressions in multi-line mode ("^" and "$" match at line ends); one written as
     * "/.../" loses its slashes; blank and invalid ones are skipped. For HTML the patterns are
     * matched against each text of the document in order, and the text from the first match on is
     * removed together with everything after it; the result is well-formed HTML. The body comes
     * back unchanged when nothing matches.
     */
    public static String splitMailBody(String body, String[] regexes, boolean html) {
        if (body == null || regexes == null || regexes.length == 0) {
            return body;
        }
        final List<Pattern> patterns = compile(regexes);
        if (patterns.isEmpty()) {
            return body;
        }
        return html ? splitHtml(body, patterns) : splitText(body, patterns);
    }

    /**
     * Replaces the references to the inline part with the given Content-ID ("cid:...") in the HTML
     * by a data URI carrying the base64 content, so the HTML shows the image on its own.
     */
    public static String base64Img(String b64, String cid, String contentType, String html) {
        if (html == null || b64 == null || StringUtils.isBlank(cid)) {
            return html;
        }
        String type = StringUtils.trimToEmpty(StringUtils.substringBefore(StringUtils.defaultString(contentType), ";"));
        if (type.length() == 0) {
            type = "application/octet-stream";
        }
        final String id = StringUtils.strip(cid.trim(), "<>");
        final Pattern reference = Pattern.compile("cid:" + Pattern.quote(id) + "(?=[\"'\\s)>]|$)", Pattern.CASE_INSENSITIVE);
        return reference.matcher(html).replaceAll(Matcher.quoteReplacement("data:" + type + ";base64," + b64));
    }

    /**
     * The mail body as HTML, for rich-text fields and the mail log: the HTML part of the message,
     * or its text part escaped as HTML with line breaks kept. Only the content of the HTML body is
     * kept, without scripts and style sheets. Inline images keep their "cid:" references, which
     * the callers resolve (wiki conversion, {@link #base64Img}). Empty when the mail has no body.
     */
    public static String getRichTextContent(Issue issue, Message message, Renderer renderer) throws MessagingException {
        final Bodies bodies = readBodies(message);
        final String content;
        if (StringUtils.isNotBlank(bodies.html.toString())) {
            final Document document = Jsoup.parse(bodies.html.toString());
            document.select("script, style").remove();
            content = document.body().html();
        } else {
            content = textToHtml(bodies.plain.toString());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Rich text content for " + (issue == null ? "a new issue" : issue.getKey()) + " (" + renderer + "): "
                    + content.length() + " characters");
        }
        return content;
    }

    /**
     * The mail body as plain text, as written: the text part(s) of the message, or the text of the
     * HTML part when there is no text part. Empty when the mail has no body.
     */
    public static String getRawBody(Message message) throws MessagingException {
        final Bodies bodies = readBodies(message);
        if (StringUtils.isNotBlank(bodies.plain.toString())) {
            return bodies.plain.toString();
        }
        if (StringUtils.isNotBlank(bodies.html.toString())) {
            try {
                return ConverterFactory.createHtmlToTextConverter().convert(bodies.html.toString());
            } catch (IOException e) {
                return Jsoup.parse(bodies.html.toString()).text();
            }
        }
        return "";
    }

    /**
     * File name to Content-ID (without angle brackets) of every named attachment part that has a
     * Content-ID, e.g. inline images; see {@link #buildAttachmentName}.
     */
    public static Map<String, String> getFilenamesWithCid(Message message) throws MessagingException, IOException {
        final Map<String, String> filenames = new LinkedHashMap<String, String>();
        collectFilenamesWithCid(message, filenames);
        return filenames;
    }

    /**
     * The name of the attachment made from a part with a Content-ID: the file name with a short
     * token of the Content-ID before the extension, e.g. "image001.png" becomes
     * "image001_1a2b3c4d.png". The same part always gets the same name, so references to it can be
     * rebuilt; parts with equal file names in different mails get different names. Without a
     * Content-ID the file name is returned as it is.
     */
    public static String buildAttachmentName(String filename, String cid) {
        if (filename == null || StringUtils.isBlank(cid)) {
            return filename;
        }
        final String id = StringUtils.strip(cid.trim(), "<>").toLowerCase(Locale.ENGLISH);
        final String token = DigestUtils.md5Hex(id).substring(0, 8);
        final int dot = filename.lastIndexOf('.');
        return dot > 0 ? filename.substring(0, dot) + "_" + token + filename.substring(dot) : filename + "_" + token;
    }

    /**
     * Well-formed HTML for a possibly broken fragment (e.g. one cut at a length limit): open tags
     * are closed and a cut-off tag is dropped. Null stays null.
     */
    public static String tidyHtml(String html) {
        if (html == null) {
            return null;
        }
        final Document document = Jsoup.parseBodyFragment(html);
        document.outputSettings().prettyPrint(false);
        return document.body().html();
    }

    /**
     * A text or HTML part that is (part of) the body: not a named file, not a declared attachment.
     */
    static boolean isBodyText(Part part) throws MessagingException {
        return (part.isMimeType("text/plain") || part.isMimeType("text/html"))
                && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())
                && StringUtils.isBlank(part.getFileName());
    }

    /**
     * The content of the part, read with the mail library's class loader as context class loader
     * so its content handlers are found.
     */
    static Object getContent(Part part) throws MessagingException, IOException {
        final Thread currentThread = Thread.currentThread();
        final ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        try {
            currentThread.setContextClassLoader(Message.class.getClassLoader());
            return part.getContent();
        } finally {
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }

    private static List<Pattern> compile(String[] regexes) {
        final List<Pattern> patterns = new ArrayList<Pattern>();
        for (String regex : regexes) {
            if (StringUtils.isBlank(regex)) {
                continue;
            }
            String expression = regex.trim();
            if (expression.length() > 2 && expression.startsWith("/") && expression.endsWith("/")) {
                expression = expression.substring(1, expression.length() - 1);
            }
            try {
                patterns.add(Pattern.compile(expression, Pattern.MULTILINE));
            } catch (PatternSyntaxException e) {
                logger.warn("Split pattern '" + regex + "' is not a valid regular expression and is skipped: " + e.getMessage());
            }
        }
        return patterns;
    }

    /**
     * Start of the earliest match of any pattern, -1 when none matches.
     */
    private static int firstMatch(String text, List<Pattern> patterns) {
        int first = -1;
        for (Pattern pattern : patterns) {
            final Matcher matcher = pattern.matcher(text);
            if (matcher.find() && (first < 0 || matcher.start() < first)) {
                first = matcher.start();
            }
        }
        return first;
    }

    private static String splitText(String body, List<Pattern> patterns) {
        final int cut = firstMatch(body, patterns);
        return cut < 0 ? body : StringUtils.stripEnd(body.substring(0, cut), null);
    }

    private static String splitHtml(String body, List<Pattern> patterns) {
        final Document document = Jsoup.parse(body);
        document.outputSettings().prettyPrint(false);
        final List<TextNode> texts = new ArrayList<TextNode>();
        collectTextNodes(document.body(), texts);
        for (TextNode text : texts) {
            final int cut = firstMatch(text.getWholeText(), patterns);
            if (cut >= 0) {
                text.text(text.getWholeText().substring(0, cut));
                removeFollowing(text, document.body());
                return document.body().html();
            }
        }
        return body;
    }

    private static void collectTextNodes(Node node, List<TextNode> texts) {
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode) {
                texts.add((TextNode) child);
            } else {
                collectTextNodes(child, texts);
            }
        }
    }

    /**
     * Removes every node after the given one in document order, up to the root.
     */
    private static void removeFollowing(Node node, Element root) {
        Node current = node;
        while (current != null && current != root) {
            final Node parent = current.parentNode();
            if (parent == null) {
                break;
            }
            final List<Node> siblings = new ArrayList<Node>(parent.childNodes());
            for (int i = current.siblingIndex() + 1; i < siblings.size(); i++) {
                siblings.get(i).remove();
            }
            current = parent;
        }
    }

    private static String textToHtml(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        final String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        return StringEscapeUtils.escapeHtml(normalized).replace("\n", "<br/>\n");
    }

    /**
     * The text and HTML bodies of a message. Of alternatives each kind is taken from its own
     * alternative; body parts of mixed mail (e.g. text around an inline image) are joined.
     */
    private static final class Bodies {
        private final StringBuilder plain = new StringBuilder();
        private final StringBuilder html = new StringBuilder();
    }

    private static Bodies readBodies(Message message) throws MessagingException {
        final Bodies bodies = new Bodies();
        try {
            collectBodies(message, bodies);
        } catch (IOException e) {
            throw new MessagingException("Cannot read the body of the mail: " + e.getMessage(), e);
        }
        if (bodies.plain.length() == 0 && bodies.html.length() == 0 && !message.isMimeType("multipart/*")
                && !message.isMimeType("text/*")) {
            // Neither text nor multipart: whatever the mail library reads as body.
            final String body = MailUtils.getBody(message);
            if (body != null) {
                bodies.plain.append(body);
            }
        }
        return bodies;
    }

    private static void collectBodies(Part part, Bodies bodies) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            final Object content = getContent(part);
            if (content instanceof Multipart) {
                final Multipart multipart = (Multipart) content;
                for (int i = 0; i < multipart.getCount(); i++) {
                    final BodyPart bodyPart = multipart.getBodyPart(i);
                    collectBodies(bodyPart, bodies);
                }
            }
        } else if (isBodyText(part)) {
            final String text = readText(part);
            if (part.isMimeType("text/html")) {
                bodies.html.append(text);
            } else {
                if (bodies.plain.length() > 0 && !text.isEmpty()) {
                    bodies.plain.append("\n");
                }
                bodies.plain.append(text);
            }
        }
    }

    private static String readText(Part part) throws MessagingException, IOException {
        try {
            final Object content = getContent(part);
            if (content instanceof String) {
                return (String) content;
            }
        } catch (UnsupportedEncodingException e) {
            logger.warn("Unsupported charset of mail body, read as UTF-8: " + e.getMessage());
        }
        final InputStream in = part.getInputStream();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static void collectFilenamesWithCid(Part part, Map<String, String> filenames) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            final Object content = getContent(part);
            if (content instanceof Multipart) {
                final Multipart multipart = (Multipart) content;
                for (int i = 0; i < multipart.getCount(); i++) {
                    collectFilenamesWithCid(multipart.getBodyPart(i), filenames);
                }
            }
        } else if (StringUtils.isNotBlank(part.getFileName())) {
            final String cid = MailUtil.getContentId(part);
            if (StringUtils.isNotBlank(cid)) {
                filenames.put(MimeUtility.decodeText(part.getFileName()), cid);
            }
        }
    }
}
