package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.core.util.ImageInfo;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Part;

import org.apache.commons.lang.StringUtils;

/**
 * The purpose of this class is to pick up on whether this attachment has
 * been created by an magic image operation in the email body by JIRA.
 * <p/>
 * This is checked in 2 ways:
 * 1. Check for a specific header (signifying a jira generated part)
 * 2. Check for some metadata in a PNG image
 * <p/>
 * If any 1 of these passes, it is determined to be a JIRA generated attachment.
 */
class GeneratedAttachmentRecogniser {
    public static final String IMAGE_FORMAT = "javax_imageio_png_1.0";
    private final boolean isJiraGeneratedAttachment;

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String CONTENT_ID = "Content-ID";
    private final String JIRA_SYSTEM_IMAGE_TYPE = "jira-system-image-type";

    public GeneratedAttachmentRecogniser(Part part) {
        // Evaluated once at construction. The header check runs first, and when it matches the PNG
        // stream is never read.
        isJiraGeneratedAttachment = containsJiraHeader(part) || containsJiraMetadata(part);
    }

    private boolean isPng(Part part) {
        String[] contentTypeHeaders = tryAndGetHeader(part, CONTENT_TYPE);
        for (String contentTypeHeader : contentTypeHeaders) {
            // Prefix match with case ignored, so a value with parameters after image/png still
            // counts.
            if (StringUtils.startsWithIgnoreCase(contentTypeHeader, "image/png")) {
                return true;
            }
        }
        return false;
    }

    public boolean isJiraGeneratedAttachment() {
        return isJiraGeneratedAttachment;
    }

    private boolean containsJiraMetadata(Part part) {
        if (!isPng(part)) {
            return false;
        }

        try (final InputStream inputStream = part.getInputStream()) {
            final ImageInfo imageInfo = new ImageInfo();
            // Reads the part's content stream; an I/O or mail error counts as not generated.
            imageInfo.setInput(inputStream);
            imageInfo.setExpectedPngTextKeyword(JIRA_SYSTEM_IMAGE_TYPE);
            return imageInfo.check();
        } catch (IOException e) {
            return false;
        } catch (MessagingException e) {
            return false;
        }


    }

    private boolean containsJiraHeader(Part part) {
        String[] headers = tryAndGetHeader(part, CONTENT_ID);
        for (String header : headers) {
            // Content-ID values keep their angle brackets, so the prefix includes the opening
            // bracket. This match is case-sensitive.
            if (header.startsWith("<jira-generated-image-")) {
                return true;
            }
        }

        return false;
    }

    private String[] tryAndGetHeader(Part part, String name) {
        try {
            String[] header = part.getHeader(name);
            // A missing header or a read error yields an empty array, so callers can loop without
            // null checks.
            return header == null ? new String[0] : header;
        } catch (MessagingException e) {
            return new String[0];
        }

    }
}
