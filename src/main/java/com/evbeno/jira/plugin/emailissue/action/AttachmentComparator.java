package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.issue.attachment.Attachment;
import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;

/**
 * Gives attachment lists a stable order: by file name ignoring case, then oldest first, then by
 * id. Attachments sharing a name are therefore adjacent, the earliest upload first. Missing
 * values sort last.
 */
public class AttachmentComparator implements Comparator<Attachment> {

    @Override
    public int compare(Attachment o1, Attachment o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 != null && o2 == null) {
            return -1;
        } else if (o1 == null && o2 != null) {
            return 1;
        }
        int c = ComparatorUtils.compareNullHigh(
                o1.getFilename() == null ? null : o1.getFilename().toLowerCase(),
                o2.getFilename() == null ? null : o2.getFilename().toLowerCase());
        if (c == 0) {
            c = ComparatorUtils.compareNullHigh(o1.getCreated(), o2.getCreated());
        }
        if (c == 0) {
            c = ComparatorUtils.compareNullHigh(o1.getId(), o2.getId());
        }
        return c;
    }
}
