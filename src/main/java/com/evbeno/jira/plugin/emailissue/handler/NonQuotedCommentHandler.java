package com.evbeno.jira.plugin.emailissue.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;

/**
 * Comments with the new text of a reply only: quoted lines ("&gt; ..."), the line introducing
 * them ("... wrote:") and everything from an "-----Original Message-----" line (or an underscore
 * line followed by "From:") on are left out.
 */
public class NonQuotedCommentHandler extends FullCommentHandler {

    private static final Pattern QUOTED_LINE = Pattern.compile("^\\s*>.*");
    private static final Pattern ORIGINAL_MESSAGE = Pattern.compile("^\\s*-{3,}\\s*Original Message\\s*-{3,}\\s*$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SEPARATOR_LINE = Pattern.compile("^\\s*_{10,}\\s*$");
    private static final Pattern FROM_LINE = Pattern.compile("^\\s*From:.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTION_LINE = Pattern.compile(".*\\bwrote:\\s*$", Pattern.CASE_INSENSITIVE);

    @Override
    protected String getCommentBody(Message message) throws MessagingException {
        return stripQuotes(getEmailBody(message));
    }

    /**
     * The text without quoted lines, their attribution and the original mail below a separator.
     */
    String stripQuotes(String body) {
        if (body == null) {
            return null;
        }
        final String lineSeparator = body.contains("\r\n") ? "\r\n" : "\n";
        final String[] lines = body.split("\r\n|\r|\n", -1);
        final List<String> kept = new ArrayList<String>();
        // Blank lines around a removed quote collapse into one.
        boolean removedSinceBlank = false;
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            if (ORIGINAL_MESSAGE.matcher(line).matches()
                    || SEPARATOR_LINE.matcher(line).matches() && FROM_LINE.matcher(nextNonBlank(lines, i)).matches()) {
                break;
            }
            if (QUOTED_LINE.matcher(line).matches()
                    || ATTRIBUTION_LINE.matcher(line).matches() && QUOTED_LINE.matcher(nextNonBlank(lines, i)).matches()) {
                removedSinceBlank = true;
                continue;
            }
            if (StringUtils.isBlank(line)) {
                if (removedSinceBlank && !kept.isEmpty() && StringUtils.isBlank(kept.get(kept.size() - 1))) {
                    continue;
                }
                removedSinceBlank = false;
            }
            kept.add(line);
        }
        while (!kept.isEmpty() && StringUtils.isBlank(kept.get(kept.size() - 1))) {
            kept.remove(kept.size() - 1);
        }
        return StringUtils.join(kept, lineSeparator);
    }

    private static String nextNonBlank(String[] lines, int index) {
        for (int i = index + 1; i < lines.length; i++) {
            if (StringUtils.isNotBlank(lines[i])) {
                return lines[i];
            }
        }
        return "";
    }
}
