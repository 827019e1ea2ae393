package com.evbeno.jira.plugin.emailissue.util;

import com.atlassian.jira.issue.comments.Comment;

import java.util.Comparator;

/**
 * Oldest comment first: by creation date, then by id, so comments made in the same instant keep
 * the order they were stored in. Missing dates and ids sort last.
 */
public class CommentComparator implements Comparator<Comment> {

    @Override
    public int compare(Comment o1, Comment o2) {
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 != null && o2 == null) {
            return -1;
        } else if (o1 == null && o2 != null) {
            return 1;
        }
        int c = ComparatorUtils.compareNullHigh(o1.getCreated(), o2.getCreated());
        if (c == 0) {
            c = ComparatorUtils.compareNullHigh(o1.getId(), o2.getId());
        }
        return c;
    }
}
