/*
 * Defines the ActiveObjects entity that ties a scope, made of a project ID, an issue type string,
 * an optional JQL filter and a sequence number, to the templates, notification template, sender,
 * recipient fields and response categories used there. Template and notification accessors are
 * references to other entities rather than plain columns. EntityComparator orders contexts by the
 * same keys and rules as Configuration.EntityComparator, so both kinds of row sort the same way.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

import org.apache.commons.lang.StringUtils;

@Preload
public interface Context extends Entity {
    Long getProjectId();

    void setProjectId(Long projectId);

    String getIssueTypes();

    void setIssueTypes(String issueTypes);

    /**
     * getTemplate and getPrefillTemplate are independent references to Template rows, so a context
     * may set one, both or neither.
     */
    Template getTemplate();

    void setTemplate(Template template);

    Template getPrefillTemplate();

    void setPrefillTemplate(Template template);

    NotificationTemplate getNotification();

    void setNotification(NotificationTemplate notification);

    String getSenderTemplate();
    void setSenderTemplate(String senderTemplate);

    String getFromAddress();
    void setFromAddress(String fromAddress);

    Long getExternalWatcherFieldId();
    void setExternalWatcherFieldId(Long fieldId);

    Long getUserRecipientField();
    void setUserRecipientField(Long field);

    boolean isEmailDetailsInComment();
    void setEmailDetailsInComment(boolean hide);

    /**
     * Response categories are kept as one unbounded string, not as separate rows.
     */
    @StringLength(StringLength.UNLIMITED)
    String getResponseCategories();
    void setResponseCategories(String categories);

    /**
     * Boxed Boolean, so this can read as null as well as true or false.
     */
    Boolean getDisableCannedResponses();
    void setDisableCannedResponses(Boolean disable);

    String getBccAddress();
    void setBccAddress(String bccAddress);

    @StringLength(StringLength.UNLIMITED)
    String getJQLFilter();
    void setJQLFilter(String jqlFilter);

    Integer getSequenceNumber();
    void setSequenceNumber(Integer sequenceNumber);

    @StringLength(StringLength.UNLIMITED)
    String getTemplateCategories();
    void setTemplateCategories(String templateCategories);

    public static class EntityComparator implements Comparator<Context> {

        public EntityComparator() {
        }

        @Override
        public int compare(Context o1, Context o2) {
            // Null contexts sort after all non-null ones, and two nulls compare equal.
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 != null && o2 == null) {
                return -1;
            } else if (o1 == null && o2 != null) {
                return 1;
            }

            // Ties on project ID fall through to the issue type string, then to JQL presence, then
            // to sequence number. Filtered contexts come first: 0 - 1 = -1 when only o1 has a
            // filter.
            int c = ComparatorUtils.compareNullHigh(o1.getProjectId(), o2.getProjectId());

            if (c == 0) {
                c = ComparatorUtils.compareNullHigh(o1.getIssueTypes(), o2.getIssueTypes());
                if (c == 0) {
                    int hasJql1 = StringUtils.isBlank(o1.getJQLFilter()) ? 0 : 1;
                    int hasJql2 = StringUtils.isBlank(o2.getJQLFilter()) ? 0 : 1;
                    c = hasJql2 - hasJql1;
                    if (c == 0) {
                        c = ComparatorUtils.compareNullHigh(o1.getSequenceNumber(), o2.getSequenceNumber());
                    }
                }
            }
            return c;
        }

    }
}
