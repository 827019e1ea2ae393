/*
 * Backs the admin tab for project contexts. It supplies the lists a context form picks from:
 * projects, issue types, templates, notification templates and renderable-text custom fields. It
 * also holds the form fields the setters receive and can delete a context. The name lookups turn
 * stored ids into display text. An id that no longer resolves gives a red italic HTML marker
 * instead of a name, so listed contexts still show when their project, issue type or field has
 * been removed.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplate;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Projects extends TabSupport {
    private Logger logger = Logger.getLogger(getClass());

    private ProjectManager projectManager;
    private IssueTypeManager issueTypeManager;
    private final CustomFieldManager customFieldManager;
    private TemplateDao templateDao;
    private ContextDao contextDao;
    private NotificationTemplateDao notificationTemplateDao;

    public Projects(Authorizer authorizer,
            DateTimeFormatterFactory dateTimeFormatterFactory,
            ProjectManager projectManager,
            IssueTypeManager issueTypeManager,
            TemplateDao templateDao,
            ContextDao contextDao,
            NotificationTemplateDao notificationTemplateDao,
            ConfigurationManager configurationManager,
            CustomFieldManager customFieldManager
    ) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.templateDao = templateDao;
        this.notificationTemplateDao = notificationTemplateDao;
        this.customFieldManager = customFieldManager;
        this.contextDao = contextDao;
    }

    /**
     * Ids that may be unset are Long, so null means not supplied. contextId is also treated as
     * absent when it is 0.
     */
    private Long contextId;
    private Long projectId;
    private Long issueTypeId;
    private Long templateId;
    private Long prefillTemplateId;
    private Long notificationId;
    private boolean overwriteContext;
    private boolean emailDetailsInComment;
    private String senderTemplate;
    private String fromAddress;
    private Long externalWatcherFieldId;
    private Long userRecipientField;


    /**
     * Returns every context, with no project filter, sorted by Context.EntityComparator.
     */
    public List<Context> getContexts() {
        ArrayList<Context> ctxs = new ArrayList<Context>(Arrays.asList(contextDao.findAll()));
        Collections.sort(ctxs, new Context.EntityComparator());
        return ctxs;
    }

    /**
     * Returns the error result unless the user holds the ADMINISTER global permission. The delete
     * runs only for a non-null, non-zero contextId.
     */
    public String doDelete() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        if (contextId != null && contextId != 0) {
            Context ctx = contextDao.getById(contextId);
            contextDao.delete(ctx);
        }
        return success();
    }

    public String doSave() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        if (contextId != null && contextId != 0) {
            Context ctx = contextDao.getById(contextId);
        }
        return success();
    }

    public String getContentPage() {
        return isBeforeJira6()
            ? "/templates/emailissue/operation/config/projects.vm"
            : "/templates/emailissue/operation/config/projects6.vm";
    }

    /**
     * Marks only the "projectsTab" tab as active.
     */
    @Override
    public String getActiveTabClass(String tabName) {
        return "projectsTab".equals(tabName) ? "active-tab" : "";
    }

    /**
     * Returned in the order ProjectManager gives them, unsorted. The copy lets callers change the
     * list without touching the manager's collection.
     */
    public List<Project> getProjects() {
        ArrayList<Project> projects = new ArrayList<Project>(projectManager.getProjectObjects());
        return projects;
    }

    public List<IssueType> getIssueTypes() {
        ArrayList<IssueType> types = new ArrayList<IssueType>(issueTypeManager.getIssueTypes());
        return types;
    }

    /**
     * The DAO already orders by NAME, and the list is then re-sorted with
     * Template.EntityComparator, so the comparator decides the final order.
     */
    public List<Template> getTemplates() {
        ArrayList<Template> templates = new ArrayList<Template>(
            Arrays.asList(templateDao.findAll("NAME ASC")));
        Collections.sort(templates, new Template.EntityComparator());
        return templates;
    }

    public List<NotificationTemplate> getNotificationTemplates() {
        ArrayList<NotificationTemplate> templates = new ArrayList<NotificationTemplate>(
            Arrays.asList(notificationTemplateDao.findAll()));
        Collections.sort(templates, new NotificationTemplate.EntityComparator());
        return templates;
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

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * A null id gives an empty string. A project the manager cannot find gives the HTML marker
     * instead of a name.
     */
    public String getProjectName(Long projectId) {
        if (projectId == null) {
            return "";
        }
        Project p = 
            projectId == null
            ? null
            : projectManager.getProjectObj(projectId);

        return p == null
            ? "<span style='color:red; font-style:italic;'>Project has been deleted</span>"
            : p.getName();
    }

    public Project getProject(Long projectId) {
        return projectManager.getProjectObj(projectId);
    }

    /**
     * Takes the issue type id as a String, which is what IssueTypeManager.getIssueType expects.
     * Returns the translated name, so the text follows the current user's language.
     */
    public String getIssueTypeName(String issueTypeId) {
        if (issueTypeId == null) {
            return "";
        }
        IssueType t = issueTypeManager.getIssueType(issueTypeId);
        return t == null
            ? "<span style='color:red; font-style:italic;'>Issue type has been deleted</span>"
            : t.getNameTranslation();
    }

    public IssueType getIssueType(String issueTypeId) {
        return issueTypeManager.getIssueType(issueTypeId);
    }

    public boolean isOverwriteContext() {
        return overwriteContext;
    }

    public void setOverwriteContext(boolean overwriteContext) {
        this.overwriteContext = overwriteContext;
    }

    public String getSenderTemplate() {
        return senderTemplate;
    }

    public void setSenderTemplate(String senderTemplate) {
        this.senderTemplate = senderTemplate;
    }

    public Long getExternalWatcherFieldId() {
        return externalWatcherFieldId;
    }

    public void setExternalWatcherFieldId(Long externalWatcherFieldId) {
        this.externalWatcherFieldId = externalWatcherFieldId;
    }

    /**
     * Keeps only fields whose type is a RenderableTextCFType or a subclass of it; every other
     * field is removed through the iterator. If the manager throws IssuePermissionException, an
     * empty list is returned instead of the error.
     */
    public List<CustomField> getCustomFields() {
        try {
            List<CustomField> fields = new ArrayList<CustomField>(customFieldManager.getCustomFieldObjects());
            for (final Iterator it = fields.iterator(); it.hasNext();) {
                final CustomField customField = (CustomField) it.next();
                final CustomFieldType fieldType = customField.getCustomFieldType();
                if (!(fieldType instanceof RenderableTextCFType)) {
                    it.remove();
                }
            }
            return fields;
        } catch (IssuePermissionException  e) {
            return java.util.Collections.EMPTY_LIST;
        }
    }

    /**
     * Same pattern as getProjectName: a null id gives an empty string, and a field that cannot be
     * found gives the HTML marker.
     */
    public String getCustomFieldName(Long customFieldId) {
        if (customFieldId == null) {
            return "";
        }
        CustomField cf = 
            customFieldId == null
            ? null
            : customFieldManager.getCustomFieldObject(customFieldId);

        return cf == null
            ? "<span style='color:red; font-style:italic;'>CustomField has been deleted</span>"
            : cf.getName();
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

}
