/*
 * Defines an ActiveObjects entity holding default email settings per project ID and issue type
 * string. Its columns share names and types with the matching Configuration accessors. It lacks
 * several of Configuration's columns, such as from addresses, hidden fields, the recipient
 * blacklist, editor type, log display, attachment policy and sequence number, and it has no
 * comparator.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.StringLength;

@Preload
public interface DefaultSettings extends Entity {
    Long getProjectId();
    void setProjectId(Long projectId);

    /**
     * Issue types are one unbounded string rather than a link to issue type rows.
     */
    @StringLength(StringLength.UNLIMITED)
    String getIssueTypes();
    void setIssueTypes(String issueTypes);

    /**
     * Plain int columns; nothing in this interface limits the values they may take.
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
    String getExcludeFields();
    void setExcludeFields(String excludeFields);

    /**
     * More int-valued settings, stored like the flags above without any declared range.
     */
    int getExternalRecipients();
    void setExternalRecipients(int externalRecipients);

    int getProjectUserRecipients();
    void setProjectUserRecipients(int projectUserRecipients);

    int getDisableBulk();
    void setDisableBulk(int disableBulk);

    /**
     * Boxed Long, so a row may have no event ID.
     */
    Long getEventId();
    void setEventId(Long eventId );

    boolean isUserOptionsDisabled();
    void setUserOptionsDisabled(boolean userOptionsDisabled);

    boolean isBccEnabled();
    void setBccEnabled(boolean bccEnabled);

    @StringLength(StringLength.UNLIMITED)
    String getRecipientWhitelist();
    void setRecipientWhitelist(String recipientWhitelist);

    @StringLength(StringLength.UNLIMITED)
    String getSenderBlacklist();
    void setSenderBlacklist(String senderBlacklist);

    boolean isPopupGroupPicker();
    void setPopupGroupPicker(boolean popupGroupPicker);

    /**
     * Boxed Long, so the threshold may be null as well as a number.
     */
    Long getFileSizeThreshold();
    void setFileSizeThreshold(Long fileSizeThreshold);

    boolean isJeditorEnabled();
    void setJeditorEnabled(boolean jeditorEnabled);

    boolean isEmailLogDisabled();
    void setEmailLogDisabled(boolean disabled);

    /**
     * Boxed Boolean columns can be null for rows where they were never set, unlike the primitive
     * boolean ones above.
     */
    Boolean isMultipartMixed();
    void setMultipartMixed(Boolean multipartMixed);

    Boolean isFixOutlookBlankLine();
    void setFixOutlookBlankLine(Boolean fix);

    Boolean isDisableAttachments();
    void setDisableAttachments(Boolean disableAttachments);

    /**
     * JQL text of any length; blank means no filter was given.
     */
    @StringLength(StringLength.UNLIMITED)
    String getJQLFilter();
    void setJQLFilter(String jqlFilter);

    @Ignore
    boolean isSuppressCommentEvent();
}
