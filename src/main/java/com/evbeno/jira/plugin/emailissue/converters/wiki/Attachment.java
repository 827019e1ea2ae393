package com.evbeno.jira.plugin.emailissue.converters.wiki;

/**
 * One attachment of an incoming mail, held in memory. The content id is the Content-ID header
 * without angle brackets, or empty when the part has none; the content type is the bare MIME type
 * as MailUtil reduces it, e.g. "image/png;".
 */
public class Attachment {

    private final String contentId;
    private final String contentType;
    private final String fileName;
    private final byte[] contents;

    public Attachment(String contentId, String contentType, String fileName, byte[] contents) {
        this.contentId = contentId;
        this.contentType = contentType;
        this.fileName = fileName;
        this.contents = contents;
    }

    public String getContentId() {
        return contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The array itself, not a copy.
     */
    public byte[] getContents() {
        return contents;
    }
}
