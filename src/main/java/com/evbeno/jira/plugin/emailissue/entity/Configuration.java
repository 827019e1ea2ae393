/*
 * Defines the ActiveObjects entity that stores one row of email settings, scoped by project ID, an
 * issue type string and an optional JQL filter. It also holds two nested enums used as column
 * types and a comparator that orders rows. Each getter/setter pair maps to one table column.
 * @StringLength(UNLIMITED) columns hold text of any length, and int, boolean and boxed Boolean
 * accessors map to numeric or flag columns. ConfigurationDao reads and writes these rows.
 * EntityComparator sorts a list of rows by project, issue types, whether a JQL filter is set, and
 * sequence number.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.evbeno.jira.plugin.emailissue.action.EditorType;
import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

import org.apache.commons.lang.StringUtils;

@Preload
public interface Configuration extends Entity {
    Long getProjectId();
    void setProjectId(Long projectId);

    /**
     * Issue types are kept as a single unbounded string rather than a relation, and
     * EntityComparator compares this raw string as a whole.
     */
    @StringLength(StringLength.UNLIMITED)
    String getIssueTypes();
    void setIssueTypes(String issueTypes);

    /**
     * These settings are plain int columns, and nothing in this interface limits the values they
     * may take.
     */
    int getAddToWatchers();
    void setAddToWatchers(int addToWatchers);

    int getReplyToMe();
    void setReplyToMe(int replyToMe);

    int getMailAsMe();
    void setMailAsMe(int mailAsMe);

    int getAddComments();
    void setAddComments(int addComments);

    int getBypassComment();
    void setBypassComment(int bypassComment);

    int getSuppressCommentEvent();
    void setSuppressCommentEvent(int suppressCommentEvent);

    String getEmailFormat();
    void setEmailFormat(String emailFormat);

    String getCommentVisibility();
    void setCommentVisibility(String commentVisibility);

    @StringLength(StringLength.UNLIMITED)
    String getEmailIssueTo();
    void setEmailIssueTo(String emailIssueTo);

    @StringLength(StringLength.UNLIMITED)
    String getEmailIssueCc();
    void setEmailIssueCc(String emailIssueCc);

    @StringLength(StringLength.UNLIMITED)
    String getEmailIssueBcc();
    void setEmailIssueBcc(String emailIssueBcc);

    @StringLength(StringLength.UNLIMITED)
    String getBlindcopyrecipients();
    void setBlindcopyrecipients(String blindcopyRecipients);

    @StringLength(StringLength.UNLIMITED)
    String getCopyrecipients();
    void setCopyrecipients(String copyrecipients);

    @StringLength(StringLength.UNLIMITED)
    String getRecipients();
    void setRecipients(String recipients);

    @StringLength(StringLength.UNLIMITED)
    String getFromAddresses();
    void setFromAddresses(String fromAddresses);

    @StringLength(StringLength.UNLIMITED)
    String getPermissionRoles();
    void setPermissionRoles(String permissionRoles);

    @StringLength(StringLength.UNLIMITED)
    String getPermissionGroups();
    void setPermissionGroups(String permissionGroups);

    @StringLength(StringLength.UNLIMITED)
    String getExcludeRoles();
    void setExcludeRoles(String excludeRoles);

    @StringLength(StringLength.UNLIMITED)
    String getExcludeGroups();
    void setExcludeGroups(String excludeGroups);

    @StringLength(StringLength.UNLIMITED)
    String getUserGroupBlacklist();
    void setUserGroupBlacklist(String userGroupBlacklist);

    @StringLength(StringLength.UNLIMITED)
    String getExcludeFields();
    void setExcludeFields(String excludeFields);

    @StringLength(StringLength.UNLIMITED)
    String getHiddenFields();
    void setHiddenFields(String hiddenFields);

    int getExternalRecipients();
    void setExternalRecipients(int externalRecipients);

    int getProjectUserRecipients();
    void setProjectUserRecipients(int projectUserRecipients);

    int getDisableBulk();
    void setDisableBulk(int disableBulk);

    /**
     * Boxed Long, so a row can hold no event ID at all.
     */
    Long getEventId();
    void setEventId(Long eventId);

    boolean isUserOptionsDisabled();
    void setUserOptionsDisabled(boolean userOptionsDisabled);

    boolean isBccEnabled();
    void setBccEnabled(boolean bccEnabled);

    @StringLength(StringLength.UNLIMITED)
    String getRecipientWhitelist();
    void setRecipientWhitelist(String recipientWhitelist);

    @StringLength(StringLength.UNLIMITED)
    String getRecipientBlacklist();
    void setRecipientBlacklist(String recipientBlacklist);

    @StringLength(StringLength.UNLIMITED)
    String getSenderBlacklist();
    void setSenderBlacklist(String senderBlacklist);

    boolean isPopupGroupPicker();
    void setPopupGroupPicker(boolean popupGroupPicker);

    Long getFileSizeThreshold();
    void setFileSizeThreshold(Long fileSizeThreshold);

    boolean isJeditorEnabled();
    void setJeditorEnabled(boolean jeditorEnabled);

    EditorType getEditorType();
    void setEditorType(EditorType editator_type);

    boolean isEmailLogDisabled();
    void setEmailLogDisabled(boolean disabled);

    EmailLogDisplayOption getEmailLogDisplay();
    void setEmailLogDisplay(EmailLogDisplayOption option);

    /**
     * Unlike the primitive boolean accessors above, these boxed Boolean accessors can return null
     * for a row whose column was never set, so readers must handle three states.
     */
    Boolean isMultipartMixed();
    void setMultipartMixed(Boolean multipartMixed);

    Boolean isFixOutlookBlankLine();
    void setFixOutlookBlankLine(Boolean fix);

    Boolean isInactiveRecipients();
    void setInactiveRecipients(Boolean inactiveRecipients);

    Boolean isDisableAttachments();
    void setDisableAttachments(Boolean disableAttachments);

    /**
     * Stored as one of the AttachmentPolicy constants declared below.
     */
    AttachmentPolicy getAttachmentPolicy();
    void setAttachmentPolicy(AttachmentPolicy attachmentPolicy);

    @StringLength(StringLength.UNLIMITED)
    String getJQLFilter();
    void setJQLFilter(String jqlFilter);

    /**
     * Sequence number is the last tie-breaker in EntityComparator, after project, issue types and
     * JQL presence.
     */
    public Integer getSequenceNumber();
    void setSequenceNumber(Integer sequenceNumber);

    Boolean getSanitizeEmails();
    void setSanitizeEmails(Boolean sanitizeEmails);

    Integer getMaxWorkerThreads();
    void setMaxWorkerThreads(Integer maxWorkerThreads);

    /**
     * Each constant carries a resource key string, returned by getKey, that is separate from the
     * constant's own name.
     */
    enum EmailLogDisplayOption {
        HIDE ("label.emaillog.display.hide"),
        FOR_PERMITTED_USERS ("label.emaillog.display.permitted"),
        ALWAYS ("label.emaillog.display.always");

        private String key;

        EmailLogDisplayOption(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Each constant fixes two flags: whether manual attachments are allowed and whether implicit
     * ones are. The four constants cover every combination, from DISABLE_ALL (neither) to
     * MANUAL_IMPLICIT (both).
     */
    enum AttachmentPolicy {
        DISABLE_ALL (false, false),
        MANUAL_ONLY (true, false),
        IMPLICIT_ONLY (false, true),
        MANUAL_IMPLICIT (true, true);

        private boolean allowManual;
        private boolean allowImplicit;

        AttachmentPolicy(boolean allowManual, boolean allowImplicit) {
            this.allowManual = allowManual;
            this.allowImplicit = allowImplicit;
        }

        public boolean isAllowManual() {
            return allowManual;
        }

        public boolean isAllowImplicit() {
            return allowImplicit;
        }
    }

    /**
     * Sorting a list with this comparator groups rows by project ID and issue type string. Within
     * a group, rows with a JQL filter come first, then rows follow sequence number order.
     */
    public static class EntityComparator implements Comparator<Configuration> {

        public EntityComparator() {
        }

        @Override
        public int compare(Configuration o1, Configuration o2) {
            // A null entity sorts after any non-null one, and two nulls are equal, so nulls gather
            // at the end of a sorted list.
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 != null && o2 == null) {
                return -1;
            } else if (o1 == null && o2 != null) {
                return 1;
            }

            // Each later key is only consulted when all earlier keys tie, so project ID dominates
            // the ordering.
            int c = ComparatorUtils.compareNullHigh(o1.getProjectId(), o2.getProjectId());

            if (c == 0) {
                c = ComparatorUtils.compareNullHigh(o1.getIssueTypes(), o2.getIssueTypes());
                if (c == 0) {
                    // A blank or null filter counts as 0 and any other text as 1. Subtracting o1's
                    // flag from o2's puts filtered rows first: if o1 has a filter and o2 has none,
                    // 0 - 1 = -1 and o1 sorts ahead.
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
