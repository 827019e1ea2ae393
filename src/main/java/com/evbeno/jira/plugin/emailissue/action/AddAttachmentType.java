/*
 * Picks which of an issue's attachments to include, with one strategy per enum constant, each
 * overriding the abstract filterAttachments. Most strategies read the issue's own attachment
 * collection and treat a null issue as having none. Only OPERATION reads the given id set, and
 * only FIELD reads a custom field value. getByName turns a configured string into a constant, with
 * a fallback when the string is not an exact constant name.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.evbeno.jira.plugin.emailissue.customfield.AttachmentSelectorFieldType;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum AddAttachmentType {
  ALL {
    public List<Attachment> filterAttachments(final Issue issue, final Set<Long> attachmentIds) {
      // Copies into a new list, so callers can change the result without touching the issue's
      // collection.
      final Collection<Attachment> issueAttachments = (issue != null ? issue.getAttachments() : Collections.<Attachment> emptyList());
      return new ArrayList<Attachment>(issueAttachments);
    }
  },
  NONE {
    public List<Attachment> filterAttachments(final Issue issue, final Set<Long> attachmentIds) {
      return Collections.emptyList();
    }
  },
  OPERATION {
    public List<Attachment> filterAttachments(final Issue issue, final Set<Long> attachmentIds) {
      final Collection<Attachment> issueAttachments = (issue != null ? issue.getAttachments() : Collections.<Attachment> emptyList());
      // A null id set means no restriction, so every attachment is returned. An empty set means
      // nothing matches, so the result is empty.
      if (attachmentIds == null) {
        return new ArrayList<Attachment>(issueAttachments);
      } else {
        // Filters a LinkedList copy through its iterator, so removals never touch the issue's own
        // collection.
        final List<Attachment> result = new LinkedList<Attachment>(issueAttachments);
        final Iterator<Attachment> it = result.iterator();
        while (it.hasNext()) {
          if (!attachmentIds.contains(it.next().getId())) {
            it.remove();
          }
        }
        return result;
      }
    }
  },
  LATEST {
    public List<Attachment> filterAttachments(final Issue issue, final Set<Long> attachmentIds) {
      final Collection<Attachment> issueAttachments = (issue != null ? issue.getAttachments() : Collections.<Attachment> emptyList());
      // Keyed by filename, so only one attachment per name survives. Because "after" is strict,
      // ties on created time keep the first one seen. The result follows HashMap order, not issue
      // order.
      final Map<String, Attachment> latestOnes = new HashMap<String, Attachment>();
      for (final Attachment a : issueAttachments) {
        if (latestOnes.containsKey(a.getFilename())) {
          final Attachment latest = latestOnes.get(a.getFilename());
          if (a.getCreated().after(latest.getCreated())) {
            latestOnes.put(a.getFilename(), a);
          }
        } else {
          latestOnes.put(a.getFilename(), a);
        }
      }
      return new ArrayList<Attachment>(latestOnes.values());
    }
  },
  ADDED_LAST {
    public List<Attachment> filterAttachments(final Issue issue, final Set<Long> attachmentIds) {
      final Collection<Attachment> issueAttachments = (issue != null ? issue.getAttachments() : Collections.<Attachment> emptyList());
      // Stays null when there are no attachments, which makes the second pass return an empty
      // list.
      Date maxCreated = null;
      for (final Attachment a : issueAttachments) {
        if ((maxCreated == null || maxCreated.before(a.getCreated()))) {
          maxCreated = a.getCreated();
        }
      }
      final List<Attachment> result = new LinkedList<Attachment>();
      if (maxCreated != null) {
        for (final Attachment a : issueAttachments) {
          // Keeps every attachment created within one second of the newest one. For example, if
          // the newest is at x.900 s and another is at x.100 s, they are 800 ms apart and both are
          // kept.
          if (maxCreated.equals(a.getCreated()) || Math.abs(maxCreated.getTime() - a.getCreated().getTime()) < 1000) {
            result.add(a);
          }
        }
      }
      return result;
    }
  },
  FIELD {
    public List<Attachment> filterAttachments(final Issue issue, final Set<Long> attachmentIds) {
      Attachment[] attachments = new Attachment[] {};
      // Ignores attachmentIds and uses the first custom field of the attachment selector type that
      // applies to the issue.
      final CustomField attachmentSelectorField = CustomFieldUtil.firstFieldByType(ComponentAccessor.getCustomFieldManager().getCustomFieldObjects(issue), AttachmentSelectorFieldType.class);
      if (attachmentSelectorField != null) {
	@SuppressWarnings("unchecked")
        final Collection<Attachment> selectedAttachments = (Collection<Attachment>) issue.getCustomFieldValue(attachmentSelectorField);
        if (selectedAttachments != null && !selectedAttachments.isEmpty()) {
          attachments = selectedAttachments.toArray(new Attachment[] {});
        }
      }
      // Returns a fixed-size list, which is empty when there is no such field or the field has no
      // value.
      return Arrays.asList(attachments);
    }
  };

  public abstract List<Attachment> filterAttachments(Issue issue, final Set<Long> attachmentIds);
  
  /**
   * valueOf needs the exact, case-sensitive constant name, and it throws for null or unknown
   * names. Null or "false" in any case then gives NONE, and any other string gives LATEST: "true"
   * and "latest" both map to LATEST.
   */
  public static AddAttachmentType getByName(final String name) {
    try {
      return valueOf(name);
    } catch (Exception e) {
      return (name == null || "false".equalsIgnoreCase(name) ? NONE : LATEST);
    }
  }
}
