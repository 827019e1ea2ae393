/*
 * Backs the admin page that edits one mail context: which project and issue type it applies to,
 * which templates it uses, sender and BCC addresses, watcher and recipient custom fields,
 * canned-response and template categories, a JQL filter and a sequence number. doEdit copies a
 * stored Context into the bean fields, and the page's request parameters fill the same fields
 * through the setters. doSave validates those fields and copies them into a new or existing
 * Context before redirecting to the projects list. The list getters supply the page's choices, and
 * the isXxxSelected helpers mark which entries are already chosen. Both do-methods first require
 * the global ADMINISTER permission.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponseDao;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplate;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

public class EditContext extends TabSupport {
    /**
     * Data access and Jira managers are injected through the constructor and used only to read
     * choices or to load and persist the Context.
     */
    private final ContextDao contextDao;
    private final NotificationTemplateDao notificationTemplateDao;
    private final TemplateDao templateDao;
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final CustomFieldManager customFieldManager;
    private final CannedResponseDao cannedResponseDao;
    private final UserResolver userResolver;

    /**
     * Null or 0 means a new context: doEdit loads nothing and doSave creates a fresh entity.
     */
    private Long contextId;
    private Long projectId;
    private Long issueTypeId;
    /**
     * 0 stands for "no template selected"; doSave turns 0 into null without any lookup.
     */
    private int templateId;
    /**
     * Same convention as templateId: 0 means no notification template.
     */
    private int notificationId;
    private String senderTemplate;
    private String fromAddress;
    private String bccAddress;
    /**
     * Null or 0 means no prefill template; doSave stores null in both cases.
     */
    private Long prefillTemplateId;
    private Long externalWatcherFieldId;
    private Long userRecipientField;
    private boolean emailDetailsInComment;
    /**
     * Category names chosen on the page; they are stored on the entity as one comma-joined string
     * and split back on load.
     */
    private String[] selectedResponseCategories;
    /**
     * Kept in the inverse sense of the stored flag: the entity holds "disable canned responses",
     * the page edits "enabled".
     */
    private boolean cannedResponsesEnabled;
    private String[] selectedTemplateCategories;
    private String jqlFilter;
    /**
     * Held as text so that a non-numeric input reaches doSave, which falls back to 1 for it.
     */
    private String sequenceNumber;

    public EditContext(Authorizer authorizer,
                        DateTimeFormatterFactory dateTimeFormatterFactory,
                       ConfigurationManager configurationManager,
                       ContextDao contextDao,
                       NotificationTemplateDao notificationTemplateDao,
                       TemplateDao templateDao,
                       ProjectManager projectManager,
                       IssueTypeManager issueTypeManager,
                       CustomFieldManager customFieldManager,
                       CannedResponseDao cannedResponseDao,
                       UserResolver userResolver) {
        // The autocomplete JSON generator is fetched from ComponentAccessor instead of being a
        // constructor parameter, so callers of this constructor do not supply it.
        super(authorizer, dateTimeFormatterFactory, configurationManager,
                ComponentAccessor.getComponentOfType(AutoCompleteJsonGenerator.class));
        this.contextDao = contextDao;
        this.notificationTemplateDao = notificationTemplateDao;
        this.templateDao = templateDao;
        this.projectManager = projectManager;
        this.customFieldManager = customFieldManager;
        this.issueTypeManager = issueTypeManager;
        this.cannedResponseDao = cannedResponseDao;
        this.userResolver = userResolver;
    }

    /**
     * Fills the form from an existing context; for a new context every field keeps its Java
     * default and the page still renders.
     */
    public String doEdit() throws Exception {
        if(!hasGlobalPermission(GlobalPermissionKey.ADMINISTER))
            return error();

        // An id of 0 is treated the same as a missing id, so nothing is loaded.
        if(contextId != null && contextId != 0) {
            Context entity = contextDao.getById(contextId);
            // An id with no matching record leaves the fields at their defaults and still returns
            // success.
            if(entity != null) {
                setProjectId(entity.getProjectId() == null ? null: entity.getProjectId());
                // The entity keeps a single issue type id as a string; a value such as "10000"
                // becomes 10000L here, and doSave writes it back with toString.
                setIssueTypeId(entity.getIssueTypes() == null ? null : Long.parseLong(entity.getIssueTypes()));
                // A missing template maps to 0, the value doSave reads as "none".
                setTemplateId(entity.getTemplate() == null ? 0 : entity.getTemplate().getID());
                setNotificationId(entity.getNotification() == null ? 0 : entity.getNotification().getID());
                setSenderTemplate(entity.getSenderTemplate());
                setExternalWatcherFieldId(entity.getExternalWatcherFieldId());
                setUserRecipientField(entity.getUserRecipientField());
                setEmailDetailsInComment(entity.isEmailDetailsInComment());
                setFromAddress(entity.getFromAddress());
                setBccAddress(entity.getBccAddress());
                setPrefillTemplateId(entity.getPrefillTemplate() == null ? null : new Long(entity.getPrefillTemplate().getID()));
                // A blank stored value gives an empty array rather than null, so the
                // isXxxCategorySelected checks simply find no match.
                setSelectedResponseCategories(StringUtils.isNotBlank(entity.getResponseCategories()) ? entity.getResponseCategories().split(",") : new String[] {});
                setSelectedTemplateCategories(StringUtils.isNotBlank(entity.getTemplateCategories()) ? entity.getTemplateCategories().split(",") : new String[] {});
                // A null or false disable flag shows canned responses as enabled; only an explicit
                // true turns them off on the page.
                setCannedResponsesEnabled(entity.getDisableCannedResponses() == null || Boolean.FALSE.equals(entity.getDisableCannedResponses()));
                setJqlFilter(entity.getJQLFilter());
                // A stored null sequence number is shown as "1", the same default doSave uses.
                setSequenceNumber(entity.getSequenceNumber() == null ? "1" : entity.getSequenceNumber().toString());
            }
        }

        return success();
    }

    /**
     * Validates the submitted fields, writes them to the context and redirects to the projects
     * page; on a validation error it returns success() with an error message and skips the
     * redirect.
     */
    public String doSave() throws Exception {
        if(!hasGlobalPermission(GlobalPermissionKey.ADMINISTER))
            return error();

        // An empty BCC is allowed, but a non-blank value must pass UserResolver.isEmailAddress as
        // one address.
        if(StringUtils.isNotBlank(getBccAddress())
                && ! userResolver.isEmailAddress(getBccAddress())) {
            addErrorMessage("The content of BCC Address is not recognized as a single email address. Please correct it.");
            return success();
        }

        // A template id that is set but does not resolve also yields null here, so it counts as
        // "not selected" in the check below.
        NotificationTemplate notificationTemplate = getNotificationId() != 0 ? notificationTemplateDao.getById(new Long(getNotificationId())) : null;
        Template template = getTemplateId() != 0 ? templateDao.getById(new Long(getTemplateId())) : null;

        // At least one of the two templates must resolve; the context may use either one or both.
        if(notificationTemplate == null && template == null)   {
            addErrorMessage("Please select a Template and/or a Notification Template.");
            return success();
        }

        // If contextId is set but matches no record, entity is null, nothing is written and the
        // redirect below still happens.
        Context entity = contextId == null || contextId == 0 ? contextDao.newEntity() : contextDao.getById(contextId);
        if(entity != null) {
            entity.setProjectId(getProjectId());
            // Only one issue type id is stored, as its decimal string, or null for "any".
            entity.setIssueTypes(getIssueTypeId() == null ? null : getIssueTypeId().toString());
            entity.setTemplate(template);
            entity.setNotification(notificationTemplate);
            entity.setSenderTemplate(getSenderTemplate());
            entity.setFromAddress(getFromAddress());
            entity.setExternalWatcherFieldId(getExternalWatcherFieldId());
            entity.setUserRecipientField(getUserRecipientField());
            entity.setBccAddress(getBccAddress());
            entity.setEmailDetailsInComment(isEmailDetailsInComment());
            // A prefill id of null or 0 clears the prefill template; any other id is looked up and
            // stored as whatever getById returns.
            entity.setPrefillTemplate(getPrefillTemplateId() == null || getPrefillTemplateId() == 0 ? null : templateDao.getById(getPrefillTemplateId()));
            // Non-empty selections are joined with commas, for example {"Billing","Support"}
            // becomes "Billing,Support"; null or empty stores null.
            if(getSelectedResponseCategories() != null && getSelectedResponseCategories().length > 0) {
                entity.setResponseCategories(StringUtils.join(getSelectedResponseCategories(), ","));
            } else {
                entity.setResponseCategories(null);
            }
            if(getSelectedTemplateCategories() != null && getSelectedTemplateCategories().length > 0) {
                entity.setTemplateCategories(StringUtils.join(getSelectedTemplateCategories(), ","));
            } else {
                entity.setTemplateCategories(null);
            }
            // Inverts the page flag back into the stored "disable" flag.
            entity.setDisableCannedResponses(! isCannedResponsesEnabled());
            entity.setJQLFilter(getJqlFilter());
            // Unparseable or null text falls back to 1, for example "abc" is stored as 1 and "3"
            // as 3.
            entity.setSequenceNumber(NumberUtils.toInt(getSequenceNumber(), 1));
            contextDao.update(entity);
        }

        return getRedirect("/secure/admin/jeti/jetiProjects.jspa");
    }

    /**
     * Picks one of two Velocity templates depending on isBeforeJira6 from the superclass.
     */
    public String getContentPage() {
        return isBeforeJira6() ?
                "/templates/emailissue/operation/config/edit-context.vm" :
                "/templates/emailissue/operation/config/edit-context6.vm" ;
    }

    @Override
    public String getActiveTabClass(String tabName) {
        // Marks only the projects tab as active while this page is shown.
        return "projectsTab".equals(tabName) ? "active-tab" : "";
    }

    public Long getContextId() {
        return contextId;
    }

    public void setContextId(Long contextId) {
        this.contextId = contextId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(Long issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getSenderTemplate() {
        return senderTemplate;
    }

    public void setSenderTemplate(String senderTemplate) {
        this.senderTemplate = senderTemplate;
    }

    public List<Project> getProjects() {
        // Returned as a new list each call, so the page's use of it has no effect on the manager's
        // collection.
        ArrayList<Project> ret = new ArrayList<Project>(projectManager.getProjectObjects());
        return ret;
    }

    public List<IssueType> getIssueTypes() {
        ArrayList<IssueType> ret = new ArrayList<IssueType>(issueTypeManager.getIssueTypes());
        return ret;
    }

    /**
     * The DAO is asked for name order, but the list is then re-sorted with
     * Template.EntityComparator, so that comparator's ordering is what the page sees.
     */
    public List<Template> getTemplates() {
        ArrayList<Template> ret = new ArrayList<Template>(Arrays.asList(templateDao.findAll("NAME ASC")));
        Collections.sort(ret, new Template.EntityComparator());
        return ret;
    }

    public List<NotificationTemplate> getNotificationTemplates() {
        ArrayList<NotificationTemplate> ret = new ArrayList<NotificationTemplate>(Arrays.asList(notificationTemplateDao.findAll()));
        Collections.sort(ret, new NotificationTemplate.EntityComparator());
        return ret;
    }

    public boolean isSelectedType(String entityIssueType) {
        // Compares by string form: issueTypeId 10000 matches "10000"; when no issue type is
        // selected, only a null argument matches.
        return issueTypeId != null ? issueTypeId.toString().equals(entityIssueType) : entityIssueType == null;
    }

    public Long getExternalWatcherFieldId() {
        return externalWatcherFieldId;
    }

    public void setExternalWatcherFieldId(Long externalWatcherFieldId) {
        this.externalWatcherFieldId = externalWatcherFieldId;
    }

    /**
     * Copies all custom fields into a new list, narrows it with CustomFieldUtil.filterByType for
     * RenderableTextCFType and returns it; an IssuePermissionException yields an empty list so the
     * page still renders.
     */
    public List<CustomField> getCustomFields() {
        try {
            final List<CustomField> ret = new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects());
            CustomFieldUtil.filterByType(ret, RenderableTextCFType.class);
            return ret;
        } catch (IssuePermissionException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Same as getCustomFields, but for MultiUserCFType fields, which the page offers as the
     * user-recipient choice.
     */
    public List<CustomField> getMultiUserPickerCustomFields() {
        try {
            final List<CustomField> ret = new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects());
            CustomFieldUtil.filterByType(ret, MultiUserCFType.class);
            return ret;
        } catch (IssuePermissionException e) {
            return Collections.emptyList();
        }
    }

    public boolean isEmailDetailsInComment() {
        return emailDetailsInComment;
    }

    public void setEmailDetailsInComment(boolean emailDetailsInComment) {
        this.emailDetailsInComment = emailDetailsInComment;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public Long getPrefillTemplateId() {
        return prefillTemplateId;
    }

    public void setPrefillTemplateId(Long prefillTemplateId) {
        this.prefillTemplateId = prefillTemplateId;
    }

    public Long getUserRecipientField() {
        return userRecipientField;
    }

    public void setUserRecipientField(Long userRecipientField) {
        this.userRecipientField = userRecipientField;
    }

    public List<String> getResponseCategories() {
        List<String> result = new LinkedList<String>(cannedResponseDao.getAllCategories());
        return result;
    }

    public List<String> getTemplateCategories() {
        List<String> result = new LinkedList<String>(templateDao.getAllCategories());
        return result;
    }

    /**
     * Case-insensitive match against the selected response categories; a null or empty selection
     * always gives false.
     */
    public boolean isResponseCategorySelected(String forCategory) {
        boolean result = false;
        if(getSelectedResponseCategories() != null && getSelectedResponseCategories().length > 0) {
            for(String selected : getSelectedResponseCategories()) {
                if(selected.equalsIgnoreCase(forCategory)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same rule as isResponseCategorySelected, applied to the template categories.
     */
    public boolean isTemplateCategorySelected(String forCategory) {
        boolean result = false;
        if(getSelectedTemplateCategories() != null && getSelectedTemplateCategories().length > 0) {
            for(String selected : getSelectedTemplateCategories()) {
                if(selected.equalsIgnoreCase(forCategory)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public String[] getSelectedResponseCategories() {
        return selectedResponseCategories;
    }

    public void setSelectedResponseCategories(String[] selectedResponseCategories) {
        this.selectedResponseCategories = selectedResponseCategories;
    }

    public boolean isCannedResponsesEnabled() {
        return cannedResponsesEnabled;
    }

    public void setCannedResponsesEnabled(boolean cannedResponsesEnabled) {
        this.cannedResponsesEnabled = cannedResponsesEnabled;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public void setBccAddress(String bccAddress) {
        this.bccAddress = bccAddress;
    }

    public String getJqlFilter() {
        return jqlFilter;
    }

    public void setJqlFilter(String jqlFilter) {
        this.jqlFilter = jqlFilter;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String[] getSelectedTemplateCategories() {
        return selectedTemplateCategories;
    }

    public void setSelectedTemplateCategories(String[] selectedTemplateCategories) {
        this.selectedTemplateCategories = selectedTemplateCategories;
    }
}
