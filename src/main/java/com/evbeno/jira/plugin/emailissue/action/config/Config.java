/*
 * Backs the global settings screen of the email-issue feature, reading and writing one shared
 * Configuration through ConfigurationManager. doDefault loads the stored configuration and
 * showConfiguration copies it into form fields: 0/1 integers become booleans, comma-joined strings
 * become arrays and recipient maps, and enums become their names. On submit the setters fill the
 * same fields, and doSaveConfiguration checks the administer permission before saveInConfiguration
 * reverses each conversion onto a freshly loaded configuration, which is then persisted. The
 * remaining getters give the page its choice lists, such as roles, groups, custom fields and event
 * types, and the checks that mark which choices are selected.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.evbeno.jira.plugin.emailissue.action.EditorType;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.util.ArrayUtils;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.Enums;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config extends TabSupport {
    protected ConfigurationManager configurationManager;
    private boolean addToWatchers;
    private boolean replyToMe;
    private boolean mailAsMe;
    private boolean addComments;
    private boolean suppressCommentEvent;
    private String emailFormat;
    private String commentVisibility;
    private boolean bypassComment;

    private String emailIssueTo;
    private String emailIssueCc;
    private String emailIssueBcc;
    private String[] recipients;
    /**
     * Lookup of the selected To recipients, keyed so that isRecipientSelected can test membership
     * by key; it starts empty and is rebuilt only by showConfiguration, never from submitted
     * arrays.
     */
    private Map<String, Recipient> recipientIndex = new HashMap<>();
    private boolean saveSettings;
    /**
     * Cc counterpart of recipients; it follows the same split, index and join cycle and has its
     * own lookup map below.
     */
    private String[] copyrecipients;
    private Map<String, Recipient> copyrecipientIndex = new HashMap<>();
    private String[] blindcopyrecipients;
    private Map<String, Recipient> blindcopyrecipientIndex = new HashMap<>();
    /**
     * Role ids are held as Long so they match the Long ids the page passes to
     * isPermissionRoleSelected; the stored form is a joined string that ArrayUtils converts in
     * both directions.
     */
    private Long[] permissionRoles;
    private String[] permissionGroups;
    /**
     * Restriction roles, groups and fields are saved under the configuration's exclude properties,
     * so the names differ between this form and the stored entity.
     */
    private Long[] restrictionRoles;
    private String[] restrictionGroups;
    private String[] restrictionFields;
    private String[] hiddenFields;
    private String userGroupBlacklist;
    private String recipientWhitelist;
    private String recipientBlacklist;
    private String senderBlacklist;
    private boolean externalRecipients;
    private boolean projectRecipients;
    private boolean bccEnabled;
    private boolean bulkOperationDisabled;
    private boolean userOptionsDisabled;
    private boolean popupGroupPicker;
    private boolean inactiveRecipients;
    private boolean enableJeditor;
    private String editorType;
    private String emailLogDisplay;
    private Long eventType;
    private boolean multipartMixed;
    private boolean fixOutlookBlankLine;
    private String attachmentPolicy;
    private boolean sanitizeEmailFields;
    private String jqltext ;

    /**
     * The managers below are supplied through the constructor and only queried by this action to
     * fill choice lists and resolve recipients.
     */
    private ProjectRoleManager projectRoleManager;
    private GroupManager groupManager;
    private CustomFieldManager customFieldManager;
    private GlobalPermissionManager globalPermissionManager;
    private EventTypeManager eventTypeManager;
    private final UserResolver userResolver;

    public Config(Authorizer authorizer,
                  DateTimeFormatterFactory dateTimeFormatterFactory,
                  ProjectRoleManager projectRoleManager,
                  GroupManager groupManager,
                  CustomFieldManager customFieldManager,
                  EventTypeManager eventTypeManager,
                  GlobalPermissionManager globalPermissionManager,
                  ConfigurationManager configurationManager,
                  UserResolver userResolver) {
        // The autocomplete generator is looked up from ComponentAccessor at construction time
        // instead of being a constructor parameter, so it must already be registered when this
        // action is created.
        super(authorizer,
                dateTimeFormatterFactory,
                configurationManager,
                ComponentAccessor.getComponentOfType(AutoCompleteJsonGenerator.class));
        this.configurationManager = configurationManager;
        this.userResolver = userResolver;
        this.eventTypeManager = eventTypeManager;
        this.globalPermissionManager = globalPermissionManager;
        this.projectRoleManager = projectRoleManager;
        this.groupManager = groupManager;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public String getActiveTabClass(String tabName) {
        // Only the tab named "configurationTab" gets the active CSS class; every other tab name
        // gets an empty class string.
        return "configurationTab".equals(tabName) ? "active-tab" : "";
    }

    /**
     * Velocity template that renders the configuration form inside the tab layout.
     */
    public String getContentPage() {
        return "/templates/emailissue/operation/config/configuration6.vm";
    }

    @Override
    public String doDefault() throws Exception {
        // Read-only view: it loads the current global configuration and copies it into the form
        // fields without any permission check or write.
        Configuration config = configurationManager.getGlobalConfiguration();
        showConfiguration(config);
        return success();
    }

    /**
     * Copies every stored setting into a form field and does the matching conversion for each: an
     * int flag becomes a boolean, a joined string becomes an array and, for recipients, a keyed
     * map, and an enum becomes its name. saveInConfiguration reverses these conversions, so a
     * field added here needs a matching write there.
     */
    protected void showConfiguration(Configuration config) {
        // Only the stored value 1 turns on; 0 and any other number such as 2 read as false, and
        // saving writes back 1 or 0.
        addComments = (config.getAddComments() == 1) ? true : false;
        addToWatchers = (config.getAddToWatchers() == 1) ? true : false;
        bypassComment = (config.getBypassComment() == 1) ? true : false;
        commentVisibility = config.getCommentVisibility();
        emailFormat = config.getEmailFormat();
        mailAsMe = (config.getMailAsMe() == 1) ? true : false;
        replyToMe = (config.getReplyToMe() == 1) ? true : false;
        suppressCommentEvent = (config.getSuppressCommentEvent() == 1) ? true : false;
        emailIssueTo = config.getEmailIssueTo();
        emailIssueCc = config.getEmailIssueCc();
        emailIssueBcc = config.getEmailIssueBcc();

        // A null list becomes an empty array, so later membership checks never see null; a stored
        // "a,b" splits into ["a","b"], with no trimming of spaces around the entries.
        recipients = (config.getRecipients() == null) ? new String[] {} : config.getRecipients().split(",");
        copyrecipients = (config.getCopyrecipients() == null) ? new String[] {} : config.getCopyrecipients().split(",");
        blindcopyrecipients = (config.getBlindcopyrecipients() == null) ? new String[] {} : config.getBlindcopyrecipients().split(",");
        // Turns the raw recipient keys into Recipient objects using the custom field, group and
        // role managers and the localised text helper, so the page can both label each entry and
        // test whether it is selected.
        recipientIndex = Recipient.buildRecipients(recipients,customFieldManager,groupManager,projectRoleManager, getI18n());
        copyrecipientIndex = Recipient.buildRecipients(copyrecipients,customFieldManager,groupManager,projectRoleManager, getI18n());
        blindcopyrecipientIndex = Recipient.buildRecipients(blindcopyrecipients,customFieldManager,groupManager,projectRoleManager, getI18n());
        recipientWhitelist = config.getRecipientWhitelist();
        recipientBlacklist = config.getRecipientBlacklist();
        senderBlacklist = config.getSenderBlacklist();
        // Role ids are parsed into Long values by ArrayUtils rather than split as text, so the
        // selection checks compare numbers.
        permissionRoles = ArrayUtils.getLongArray(config.getPermissionRoles());
        permissionGroups = (config.getPermissionGroups() == null) ? new String[] {} : config.getPermissionGroups().split(",");
        restrictionRoles = ArrayUtils.getLongArray(config.getExcludeRoles());
        restrictionGroups = (config.getExcludeGroups() == null) ? new String[] {} : config.getExcludeGroups().split(",");
        restrictionFields = (config.getExcludeFields() == null) ? new String[] {} : config.getExcludeFields().split(",");
        hiddenFields = (config.getHiddenFields() == null) ? new String[] {} : config.getHiddenFields().split(",");
        userGroupBlacklist = config.getUserGroupBlacklist();
        externalRecipients = (config.getExternalRecipients() == 1) ? true : false;
        projectRecipients = (config.getProjectUserRecipients() == 1) ? true : false;
        eventType = config.getEventId();
        bulkOperationDisabled = config.getDisableBulk() == 1 ? true : false;
        userOptionsDisabled = config.isUserOptionsDisabled();
        bccEnabled = config.isBccEnabled();
        popupGroupPicker = config.isPopupGroupPicker();
        enableJeditor = config.isJeditorEnabled();
        // The stored editor type wins when present; otherwise the older jeditor flag decides, so a
        // configuration with no editor type and the flag on shows JEDITOR, and with the flag off
        // shows WIKI.
        editorType = (config.getEditorType() != null ? config.getEditorType() : (config.isJeditorEnabled() ? EditorType.JEDITOR : EditorType.WIKI)).name();
        // With no stored display option, the older disabled flag decides: disabled maps to HIDE,
        // anything else to FOR_PERMITTED_USERS.
        if (config.getEmailLogDisplay() != null) {
            emailLogDisplay = config.getEmailLogDisplay().name();
        } else {
            emailLogDisplay = config.isEmailLogDisabled() ?
                    Configuration.EmailLogDisplayOption.HIDE.name() :
                    Configuration.EmailLogDisplayOption.FOR_PERMITTED_USERS.name();
        }
        // Boolean.TRUE.equals treats a null Boolean from the entity as false, so settings that
        // were never stored appear unchecked instead of causing a NullPointerException.
        multipartMixed = Boolean.TRUE.equals(config.isMultipartMixed());
        fixOutlookBlankLine = Boolean.TRUE.equals(config.isFixOutlookBlankLine());
        // The stored attachment policy wins; otherwise the older disable-attachments flag picks
        // IMPLICIT_ONLY when true and MANUAL_IMPLICIT when false or null.
        attachmentPolicy = (config.getAttachmentPolicy() != null ? config.getAttachmentPolicy() :
                        (Boolean.TRUE.equals(config.isDisableAttachments()) ? Configuration.AttachmentPolicy.IMPLICIT_ONLY : Configuration.AttachmentPolicy.MANUAL_IMPLICIT))
                .name();
        inactiveRecipients = Boolean.TRUE.equals(config.isInactiveRecipients());
        jqltext = config.getJQLFilter();
        sanitizeEmailFields = Boolean.TRUE.equals(config.getSanitizeEmails());
    }

    public String doSaveConfiguration() {
        // Only holders of the global administer permission may save; anyone else gets the error
        // result and nothing is loaded or written.
        if(!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)){
            return error();
        }
        // Any failure while copying or persisting is logged and shown on the config page instead
        // of the redirect.
        try {
            // Load, modify, then persist: any property that saveInConfiguration does not set keeps
            // its stored value instead of being reset.
            Configuration config = configurationManager.getGlobalConfiguration();
            saveInConfiguration(config);
            configurationManager.updateGlobalConfiguration(config);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            addErrorMessage("Configuration could not be saved: " + e.getMessage());
            // Returning success re-renders the form with the submitted values still in the fields
            // next to the error message.
            return success();
        }
        // Redirecting after a successful save makes the browser issue a fresh GET, so reloading
        // the page does not resubmit the form.
        return getRedirect("/secure/admin/jeti/jetiConfiguration!default.jspa");
    }

    /**
     * Writes each form field back onto the given configuration in the stored format: booleans as 1
     * or 0, arrays joined by ArrayUtils into the text that showConfiguration later splits on
     * commas, and enum names parsed back to constants. The recipient index maps are not written;
     * only the recipient arrays are saved.
     */
    protected void saveInConfiguration(Configuration config) {
        config.setAddComments(isAddComments() ? 1 : 0);
        config.setAddToWatchers(isAddToWatchers() ? 1 : 0);
        config.setBypassComment(isBypassComment() ? 1 : 0);
        config.setCommentVisibility(getCommentVisibility());
        config.setEmailFormat(getEmailFormat());
        config.setMailAsMe(isMailAsMe() ? 1 : 0);
        config.setReplyToMe(isReplyToMe() ? 1 : 0);
        config.setSuppressCommentEvent(isSuppressCommentEvent() ? 1 : 0);
        config.setEmailIssueCc(getEmailIssueCc());
        config.setEmailIssueTo(getEmailIssueTo());
        config.setEmailIssueBcc(getEmailIssueBcc());
        // Only the submitted key arrays are stored; the Recipient maps are rebuilt from these keys
        // the next time showConfiguration runs.
        config.setRecipients(ArrayUtils.join(getRecipients()));
        config.setCopyrecipients(ArrayUtils.join(getCopyrecipients()));
        config.setBlindcopyrecipients(ArrayUtils.join(getBlindcopyrecipients()));
        config.setRecipientWhitelist(getRecipientWhitelist());
        config.setRecipientBlacklist(getRecipientBlacklist());
        config.setSenderBlacklist(getSenderBlacklist());
        // Role ids go back through ArrayUtils.join, the counterpart of getLongArray in
        // showConfiguration, so they survive a save and reload as the same numbers.
        config.setPermissionRoles(ArrayUtils.join(getPermissionRoles()));
        config.setPermissionGroups(ArrayUtils.join(getPermissionGroups()));
        // Restriction roles, groups and fields are stored under the exclude property names, the
        // same ones showConfiguration reads them from.
        config.setExcludeRoles(ArrayUtils.join(getRestrictionRoles()));
        config.setExcludeGroups(ArrayUtils.join(getRestrictionGroups()));
        config.setExcludeFields(ArrayUtils.join(getRestrictionFields()));
        config.setHiddenFields(ArrayUtils.join(getHiddenFields()));
        config.setUserGroupBlacklist(getUserGroupBlacklist());
        config.setExternalRecipients(isExternalRecipients() ? 1 : 0);
        config.setProjectUserRecipients(isProjectRecipients() ? 1 : 0);
        config.setEventId(getEventType());
        config.setDisableBulk(isBulkOperationDisabled() ? 1 : 0);
        config.setUserOptionsDisabled(isUserOptionsDisabled());
        config.setBccEnabled(isBccEnabled());
        config.setPopupGroupPicker(isPopupGroupPicker());
        // The legacy jeditor flag is still stored alongside the editor type, and showConfiguration
        // uses it only when no editor type is stored.
        config.setJeditorEnabled(isEnableJeditor());
        // WIKI is the fallback value passed to Enums.valueOf along with the submitted editor name.
        config.setEditorType(Enums.valueOf(getEditorType(), EditorType.WIKI));
        // Enum valueOf throws IllegalArgumentException on an unknown name, which
        // doSaveConfiguration catches and reports; when the field is null the stored display
        // option is left as it was.
        if (getEmailLogDisplay() != null && Configuration.EmailLogDisplayOption.valueOf(getEmailLogDisplay()) != null) {
            config.setEmailLogDisplay(Configuration.EmailLogDisplayOption.valueOf(getEmailLogDisplay()));
        }
        config.setMultipartMixed(isMultipartMixed());
        config.setFixOutlookBlankLine(isFixOutlookBlankLine());
        // MANUAL_IMPLICIT is the fallback value passed to Enums.valueOf for the submitted policy
        // name, the same default showConfiguration derives when the older flag is off.
        Configuration.AttachmentPolicy policy = Enums.valueOf(getAttachmentPolicy(), Configuration.AttachmentPolicy.MANUAL_IMPLICIT);
        config.setAttachmentPolicy(policy);
        config.setInactiveRecipients(isInactiveRecipients());
        config.setJQLFilter(getJqltext());
        config.setSanitizeEmails(isSanitizeEmailFields());
    }

    public boolean isAddToWatchers() {
        return addToWatchers;
    }

    public void setAddToWatchers(boolean addToWatchers) {
        this.addToWatchers = addToWatchers;
    }

    public boolean isReplyToMe() {
        return replyToMe;
    }

    public void setReplyToMe(boolean replyToMe) {
        this.replyToMe = replyToMe;
    }

    public boolean isMailAsMe() {
        return mailAsMe;
    }

    public void setMailAsMe(boolean mailAsMe) {
        this.mailAsMe = mailAsMe;
    }

    public boolean isAddComments() {
        return addComments;
    }

    public void setAddComments(boolean addComments) {
        this.addComments = addComments;
    }

    public boolean isBypassComment() {
        return bypassComment;
    }

    public void setBypassComment(boolean bypassComment) {
        this.bypassComment = bypassComment;
    }

    public boolean isSuppressCommentEvent() {
        return suppressCommentEvent;
    }

    public void setSuppressCommentEvent(boolean suppressCommentEvent) {
        this.suppressCommentEvent = suppressCommentEvent;
    }

    public String getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(String emailFormat) {
        this.emailFormat = emailFormat;
    }

    public String getCommentVisibility() {
        return commentVisibility;
    }

    public void setCommentVisibility(String commentVisibility) {
        this.commentVisibility = commentVisibility;
    }

    public String getEmailIssueTo() {
        return emailIssueTo;
    }

    public void setEmailIssueTo(String emailIssueTo) {
        this.emailIssueTo = emailIssueTo;
    }

    public String getEmailIssueCc() {
        return emailIssueCc;
    }

    public void setEmailIssueCc(String emailIssueCc) {
        this.emailIssueCc = emailIssueCc;
    }

    public String getEmailIssueBcc() {
        return emailIssueBcc;
    }

    public void setEmailIssueBcc(String emailIssueBcc) {
        this.emailIssueBcc = emailIssueBcc;
    }

    public String[] getRecipients() {
        return recipients;
    }

    public void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    public Map<String, Recipient> getRecipientIndex() {
        return recipientIndex;
    }

    public void setRecipientIndex(Map<String, Recipient> recipientIndex) {
        this.recipientIndex = recipientIndex;
    }

    public String getOptions() {
        // unused
        return null;
    }

    public void setOptions(String options) {
       // unused
    }

    public EmailOptions getEmailOptions() {
                // unused
        return null;
    }

    public void setEmailOptions(EmailOptions emailOptions) {
                // unused
    }

    public boolean isSaveSettings() {
        return saveSettings;
    }

    public void setSaveSettings(boolean saveSettings) {
        this.saveSettings = saveSettings;
    }

    public String[] getCopyrecipients() {
        return copyrecipients;
    }

    public void setCopyrecipients(String[] copyrecipients) {
        this.copyrecipients = copyrecipients;
    }

    public Map<String, Recipient> getCopyrecipientIndex() {
        return copyrecipientIndex;
    }

    public void setCopyrecipientIndex(Map<String, Recipient> copyrecipientIndex) {
        this.copyrecipientIndex = copyrecipientIndex;
    }

    public String[] getBlindcopyrecipients() {
        return blindcopyrecipients;
    }

    public void setBlindcopyrecipients(String[] blindcopyrecipients) {
        this.blindcopyrecipients = blindcopyrecipients;
    }

    public Map<String, Recipient> getBlindcopyrecipientIndex() {
        return blindcopyrecipientIndex;
    }

    public void setBlindcopyrecipientIndex(Map<String, Recipient> blindcopyrecipientIndex) {
        this.blindcopyrecipientIndex = blindcopyrecipientIndex;
    }

    /**
     * The null check keeps an anonymous request from reaching the permission manager; such a
     * request simply gets false.
     */
    public boolean isHasBrowseUserPermission() {
        return (getLoggedInUser() != null) && globalPermissionManager.hasPermission(GlobalPermissionKey.USER_PICKER, getLoggedInUser());
    }

    /**
     * Looks up the key in the index built by showConfiguration, so before doDefault runs every
     * recipient reads as unselected.
     */
    public boolean isRecipientSelected(String key) {
        return recipientIndex.containsKey(key);
    }

    /**
     * Same membership test as isRecipientSelected, against the Cc index.
     */
    public boolean isCopyRecipientSelected(String key) {
        return copyrecipientIndex.containsKey(key);
    }

    /**
     * Same membership test as isRecipientSelected, against the Bcc index.
     */
    public boolean isBlindCopyRecipientSelected(String key) {
        return blindcopyrecipientIndex.containsKey(key);
    }

    /**
     * Reads a Jira application option at call time rather than a value from this plugin's
     * configuration.
     */
    public boolean isCommentVisibilityGroups() {
        return ComponentAccessor.getApplicationProperties().getOption("jira.comment.level.visibility.groups");
    }

    public boolean isAddAttachments() {
        throw new UnsupportedOperationException();
    }

    public Collection<ProjectRole> getProjectRoles() {
        return projectRoleManager.getProjectRoles();
    }

    /**
     * Returns the same full project role list as getProjectRoles.
     */
    public Collection<ProjectRole> getUserRoles() {
        return projectRoleManager.getProjectRoles();
    }

    /**
     * Group list comes from UserResolver instead of the injected GroupManager.
     */
    public Collection<Group> getGroups() {
        return userResolver.getAllUserGroups();
    }

    /**
     * Resolves the current user from the authentication context on each call; an anonymous request
     * gets an empty list instead of a lookup with a null user.
     */
    public Collection<String> getUserGroups() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user == null) {
            return Collections.EMPTY_LIST;
        }
        return groupManager.getGroupNamesForUser(user);
    }

    /**
     * Copies the manager's collection into a new list; a permission failure while reading custom
     * fields yields an empty list, so the page still renders.
     */
    public List<CustomField> getCustomFields() {
        try {
            List<CustomField> fields = new ArrayList<>(customFieldManager.getCustomFieldObjects());
            return fields;
        } catch (IssuePermissionException e) {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Localised text helper from the base class; showConfiguration passes it to
     * Recipient.buildRecipients to label recipients.
     */
    @Override
    public I18nHelper getI18n() {
        return getI18nHelper();
    }

    /**
     * Bypassing comments is allowed exactly when the configured bypass flag is set; no user or
     * permission check is made.
     */
    public boolean isBypassCommentAllowed() {
        return isBypassComment();
    }

    /**
     * Event types are copied into a new list taken from EventTypeManager on each call.
     */
    public List<EventType> getEventTypes() {
        ArrayList<EventType> types = new ArrayList<>(eventTypeManager.getEventTypes());
        return types;
    }

    /**
     * Event id stored as-is, with no conversion in either direction, unlike the int flags.
     */
    public Long getEventType() {
        return eventType;
    }

    public void setEventType(Long eventType) {
        this.eventType = eventType;
    }

    public String getEmailIssueSubject() {
        // dummy
        return null;
    }

    public void setEmailIssueSubject(String emailIssueSubject) {
        // dummy
    }

    public String getEmailIssueBody() {
        // dummy
        return null;
    }

    public void setEmailIssueBody(String emailIssueBody) {
        // dummy
    }

    public Long[] getPermissionRoles() {
        return permissionRoles;
    }

    public void setPermissionRoles(Long[] permissionRoles) {
        this.permissionRoles = permissionRoles;
    }

    public String[] getPermissionGroups() {
        return permissionGroups;
    }

    public void setPermissionGroups(String[] permissionGroups) {
        this.permissionGroups = permissionGroups;
    }

    public Long[] getRestrictionRoles() {
        return restrictionRoles;
    }

    public void setRestrictionRoles(Long[] restrictionRoles) {
        this.restrictionRoles = restrictionRoles;
    }

    public String[] getRestrictionGroups() {
        return restrictionGroups;
    }

    public void setRestrictionGroups(String[] restrictionGroups) {
        this.restrictionGroups = restrictionGroups;
    }

    public String[] getRestrictionFields() {
        return restrictionFields;
    }

    public void setRestrictionFields(String[] restrictionFields) {
        this.restrictionFields = restrictionFields;
    }

    public boolean isExternalRecipients() {
        return externalRecipients;
    }

    public void setExternalRecipients(boolean externalRecipients) {
        this.externalRecipients = externalRecipients;
    }

    public boolean isBulkOperationDisabled() {
        return bulkOperationDisabled;
    }

    public void setBulkOperationDisabled(boolean bulkOperationDisabled) {
        this.bulkOperationDisabled = bulkOperationDisabled;
    }

    /**
     * The following checks test a submitted or loaded id against the matching array with
     * ArrayUtils.isInArray; showConfiguration guarantees non-null arrays after loading.
     */
    public boolean isRestrictionFieldSelected(String fieldId) {
        return ArrayUtils.isInArray(restrictionFields, fieldId);
    }

    public boolean isHiddenFieldSelected(String fieldId) {
        return ArrayUtils.isInArray(hiddenFields, fieldId);
    }

    /**
     * Role ids are compared as Long, matching the numeric arrays built by ArrayUtils.getLongArray.
     */
    public boolean isRestrictionRoleSelected(Long roleId) {
        return ArrayUtils.isInArray(restrictionRoles, roleId);
    }

    public boolean isRestrictionGroupSelected(String groupName) {
        return ArrayUtils.isInArray(restrictionGroups, groupName);
    }

    public boolean isPermissionRoleSelected(Long roleId) {
        return ArrayUtils.isInArray(permissionRoles, roleId);
    }

    public boolean isPermissionGroupSelected(String groupName) {
        return ArrayUtils.isInArray(permissionGroups, groupName);
    }

    public boolean isProjectRecipients() {
        return projectRecipients;
    }

    public void setProjectRecipients(boolean projectRecipients) {
        this.projectRecipients = projectRecipients;
    }

    public boolean isUserOptionsDisabled() {
        return userOptionsDisabled;
    }

    public void setUserOptionsDisabled(boolean userOptionsDisabled) {
        this.userOptionsDisabled = userOptionsDisabled;
    }

    public boolean isBccEnabled() {
        return bccEnabled;
    }

    public void setBccEnabled(boolean bccEnabled) {
        this.bccEnabled = bccEnabled;
    }

    public String getRecipientWhitelist() {
        return recipientWhitelist;
    }

    public void setRecipientWhitelist(String recipientWhitelist) {
        this.recipientWhitelist = recipientWhitelist;
    }

    public boolean isPopupGroupPicker() {
        return popupGroupPicker;
    }

    public void setPopupGroupPicker(boolean popupGroupPicker) {
        this.popupGroupPicker = popupGroupPicker;
    }

    public boolean isEnableJeditor() {
        return enableJeditor;
    }

    public void setEnableJeditor(boolean enableJeditor) {
        this.enableJeditor = enableJeditor;
    }

    public String getEmailLogDisplay() {
        return emailLogDisplay;
    }

    public void setEmailLogDisplay(String emailLogDisplay) {
        this.emailLogDisplay = emailLogDisplay;
    }

    public String getSenderBlacklist() {
        return senderBlacklist;
    }

    public void setSenderBlacklist(String senderBlacklist) {
        this.senderBlacklist = senderBlacklist;
    }

    public boolean isMultipartMixed() {
        return multipartMixed;
    }

    public void setMultipartMixed(boolean multipartMixed) {
        this.multipartMixed = multipartMixed;
    }

    public boolean isFixOutlookBlankLine() {
        return fixOutlookBlankLine;
    }

    public void setFixOutlookBlankLine(boolean fixOutlookBlankLine) {
        this.fixOutlookBlankLine = fixOutlookBlankLine;
    }

    public String getJqltext() {
        return jqltext;
    }

    public void setJqltext(String jqltext) {
        this.jqltext = jqltext;
    }

    public boolean isInactiveRecipients() {
        return inactiveRecipients;
    }

    public void setInactiveRecipients(boolean inactiveRecipients) {
        this.inactiveRecipients = inactiveRecipients;
    }

    /**
     * Offers every display option constant, in declaration order, as a choice for the email log
     * display setting.
     */
    public Configuration.EmailLogDisplayOption[] getEmailLogDisplayOptions() {
        return Configuration.EmailLogDisplayOption.values();
    }

    public String getRecipientBlacklist() {
        return recipientBlacklist;
    }

    public void setRecipientBlacklist(String recipientBlacklist) {
        this.recipientBlacklist = recipientBlacklist;
    }

    public boolean isSanitizeEmailFields() {
        return sanitizeEmailFields;
    }

    public void setSanitizeEmailFields(boolean sanitizeEmailFields) {
        this.sanitizeEmailFields = sanitizeEmailFields;
    }

    public String[] getHiddenFields() {
        return hiddenFields;
    }

    public void setHiddenFields(String[] hiddenFields) {
        this.hiddenFields = hiddenFields;
    }

    /**
     * Holds an EditorType constant name; saveInConfiguration turns it back into the enum with WIKI
     * as the fallback.
     */
    public String getEditorType() {
        return editorType;
    }

    public void setEditorType(String editorType) {
        this.editorType = editorType;
    }

    /**
     * Holds an AttachmentPolicy constant name as derived in showConfiguration; saving parses it
     * back with MANUAL_IMPLICIT as the fallback.
     */
    public String getAttachmentPolicy() {
        return attachmentPolicy;
    }

    public void setAttachmentPolicy(String attachmentPolicy) {
        this.attachmentPolicy = attachmentPolicy;
    }

    /**
     * Stored and restored as a single string, without splitting, unlike the group and role arrays.
     */
    public String getUserGroupBlacklist() {
        return userGroupBlacklist;
    }

    public void setUserGroupBlacklist(String userGroupBlacklist) {
        this.userGroupBlacklist = userGroupBlacklist;
    }

}
