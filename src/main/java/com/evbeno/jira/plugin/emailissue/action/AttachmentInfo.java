/*
 * Builds display data for attachments: a title, a shortened filename, a thumbnail flag and the
 * full filename. fromAttachments sorts a copy of the attachments, then finds repeated filenames in
 * a first pass. In a second pass it adds the formatted upload time to each repeated name, so
 * same-named files can be told apart. Instances compare and hash by id alone.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.attachment.Attachment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

public class AttachmentInfo {

    /**
     * MessageFormat pattern: {0} is the filename, {1} the upload time and {2} the author.
     */
    private static final String TITLE = "{0} (uploaded: {1} by {2})";
    private Long id;
    private String filename;
    private String title;
    private boolean thumbnailable;
    private String name;


    public AttachmentInfo(Long id, String filename, String author, String created, boolean addTimestamp, boolean thumbnailable, String name) {
        this.title = MessageFormat.format(TITLE, filename,  created, author);
        this.id = id;
        // With addTimestamp set, "a.txt" uploaded at time T becomes "a.txt (T)". The title keeps
        // the name without this suffix.
        this.filename = filename + (addTimestamp ? " (" + created + ")" : "");
        this.thumbnailable = thumbnailable;
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public Long getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public boolean isThumbnailable() {
        return thumbnailable;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns attachment info collection (could have different order than original)
     */
    public static Collection<AttachmentInfo> fromAttachments(Collection<Attachment> issueAttachments, DateTimeFormatter dateTimeFormatter) {
        ArrayList<Attachment> attachments = new ArrayList<Attachment>(issueAttachments);
        Collections.sort(attachments, new AttachmentComparator());

        // First pass: a filename goes into duplicateNames the second time it is seen, so every
        // copy of a repeated name, the first one included, gets a timestamp.
        HashSet<String> names = new HashSet<String>();
        HashSet<String> duplicateNames = new HashSet<String>();
        for (Attachment att : attachments) {
            if (names.contains(att.getFilename())) {
                duplicateNames.add(att.getFilename());
            } else {
                names.add(att.getFilename());
            }
        }
        ArrayList<AttachmentInfo> attachmentInfo = new ArrayList<AttachmentInfo>();
        for (Attachment att : attachments) {
            // Names longer than 60 characters are cut to 60 followed by "...". The full filename
            // is still passed on as the name.
            String displayName = (StringUtils.isNotBlank(att.getFilename()) && att.getFilename().length() > 60 ? att.getFilename().substring(0, 60) + "..." : att.getFilename());            
            // A missing creation date gives an empty timestamp, and a missing author shows as
            // "unknown".
            String timeStamp = att.getCreated() == null ? "" : dateTimeFormatter.format(att.getCreated());
            String author = att.getAuthorObject() != null ? att.getAuthorObject().getDisplayName(): "unknown";
            attachmentInfo.add(new AttachmentInfo(att.getId(), displayName, author, timeStamp, duplicateNames.contains(att.getFilename()), Boolean.TRUE.equals(att.isThumbnailable()), att.getFilename()));
        }

        return attachmentInfo;
    }

    /**
     * Equality uses only the id, so two infos with the same id are equal even if their titles or
     * filenames differ. This matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttachmentInfo that = (AttachmentInfo) o;

        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
