/*
 * Lets administrators create, edit and delete field contexts, each tied to one project and issue
 * type pair, and prepares their field rules for display. Request values are bound into the id,
 * project, issue type and description fields; doAdd, doEdit, doSave and doDelete then read or
 * write the matching FieldContext through the DAO. doSave is the only step that checks that a
 * project and issue type pair is unique. The lookup helpers turn stored ids into display names and
 * return an inline red HTML note when the target no longer exists. The rule helpers drop rules
 * whose custom field is gone, sort the rest and split them by rule type.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.FieldContext;
import com.evbeno.jira.plugin.emailissue.entity.FieldContextDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldRule;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FieldContexts extends TabSupport {


    protected final FieldContextDao fieldContextDao;
    protected final ProjectManager projectManager;
    protected final CustomFieldManager customFieldManager;
    protected final IssueTypeManager issueTypeManager;
    /**
     * Form state bound from the request: fieldContextId selects the context to edit or delete, and
     * null means a new one; the other three fields hold the values shown in or submitted from the
     * form.
     */
    private Long fieldContextId;
    private Long projectId;
    private Long issueTypeId;
    private String description;

    public FieldContexts(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, ConfigurationManager configurationManager, FieldContextDao fieldContextDao, ProjectManager projectManager, CustomFieldManager customFieldManager, IssueTypeManager issueTypeManager) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.fieldContextDao = fieldContextDao;
        this.projectManager = projectManager;
        this.customFieldManager = customFieldManager;
        this.issueTypeManager = issueTypeManager;
    }

    public String getContentPage() {
        return "/templates/emailissue/operation/config/" + "field-contexts" + ".vm";
    }

    @Override
    public String getActiveTabClass(String tabName) {
        return "fieldsTab".equals(tabName)? "active-tab" : "";
    }

    /**
     * Clears all four form fields so the template shows an empty form, and a later save then
     * creates a new entity because fieldContextId is null.
     */
    public String doAdd() {
        setProjectId(null);
        setIssueTypeId(null);
        setFieldContextId(null);
        setDescription(null);
        return success();
    }

    /**
     * An unknown or missing id is ignored, so the user is redirected to the list page either way.
     */
    public String doDelete() {
        FieldContext fc = getFieldContext();
        if (fc != null) {
            fieldContextDao.delete(fc);
        }
        return getRedirect("/secure/admin/jeti/jetiFields.jspa");
    }
    
    /**
     * Without an id this falls back to the empty add form. With an unknown id it adds an error and
     * leaves the form fields as they were bound from the request.
     */
    public String doEdit() {
        if (getFieldContextId() == null) {
            return doAdd();
        }

        FieldContext fieldContext = fieldContextDao.getById(getFieldContextId());
        if (fieldContext == null) {
            addErrorMessage("Field Context does not exist.");
        } else {
            setProjectId(fieldContext.getProjectId());
            setIssueTypeId(fieldContext.getIssueType());
            setDescription(fieldContext.getDescription());
        }


        return success();
    }

    /**
     * Rejects a save when another context already uses the same project and issue type. For
     * example, if context 5 holds project 10 and type 3, a new context (null id) or an edit of
     * context 7 to 10/3 fails, but resaving context 5 with 10/3 passes.
     */
    public String doSave() {
        FieldContext fieldContext;

        // See if it already exists
        fieldContext = fieldContextDao.findByProjectAndType(getProjectId(), getIssueTypeId());
        if (fieldContext != null && (getFieldContextId() == null ||
                (getFieldContextId() != null && fieldContext.getID() != getFieldContextId().intValue()))) {
            addErrorMessage("Context exists for this combination of Project and Issue Type. Select another values.");
            return success();
        }

        // it does not exist
        fieldContext = getFieldContextId() != null? fieldContextDao.getById(getFieldContextId()) :
                fieldContextDao.newEntity();
        // getById gives null when the submitted id no longer matches a stored context, so the save
        // stops with an error here instead of updating nothing.
        if (fieldContext == null) {
            addErrorMessage("Field Context does not exist.");
            return success();
        }

        fieldContext.setProjectId(getProjectId());
        fieldContext.setIssueType(getIssueTypeId());
        fieldContext.setDescription(getDescription());
        fieldContextDao.update(fieldContext);
        return getRedirect("/secure/admin/jeti/jetiFields.jspa");
    }

    /**
     * The DAO array is copied into an ArrayList because the fixed-size list from Arrays.asList is
     * not used for sorting; the order comes from FieldContext.EntityComparator.
     */
    public List<FieldContext> getFieldContexts() {
        ArrayList<FieldContext> ctxs = new ArrayList<FieldContext>(Arrays.asList(fieldContextDao.findAll()));
        Collections.sort(ctxs, new FieldContext.EntityComparator());
        return ctxs;
    }


    /**
     * Returns an empty string for a null id. If the project lookup finds nothing, it returns an
     * HTML span so the template can flag the context as pointing to a deleted project.
     */
    public String getProjectName(Long projectId) {
        if (projectId == null) {
            return "";
        }
        Project p = projectId == null? null : projectManager.getProjectObj(projectId);
        return p == null? "<span style='color:red; font-style:italic;'>Project has been deleted</span>" : p.getName();
    }

    public String getIssueTypeName(Long issueTypeId) {
        if (issueTypeId == null) {
            return "";
        }
        // IssueTypeManager looks up issue types by string id, so the Long is converted first. A
        // missing type yields the same kind of red HTML marker.
        IssueType t = issueTypeManager.getIssueType(issueTypeId.toString());
        return t == null? "<span style='color:red; font-style:italic;'>Issue type has been deleted</span>" : t.getNameTranslation();
    }

    public String getCustomFieldName(Long customFieldId) {
        if (customFieldId == null) {
            return "";
        }
        CustomField cf = customFieldId == null? null : customFieldManager.getCustomFieldObject(customFieldId);
        return cf == null? "<span style='color:red; font-style:italic;'>CustomField has been deleted</span>" : cf.getName();
    }

    public Long getFieldContextId() {
        return fieldContextId;
    }

    public void setFieldContextId(Long fieldContextId) {
        this.fieldContextId = fieldContextId;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    public List<Project> getProjects() {
        ArrayList<Project> projects = new ArrayList<Project>(projectManager.getProjectObjects());
        return  projects;
    }

    public List<IssueType> getIssueTypes() {
        ArrayList<IssueType> types = new ArrayList<IssueType> (issueTypeManager.getIssueTypes());
        return types;
    }
    
    public FieldContext getFieldContext() {
        return getFieldContextId() == null? null : fieldContextDao.getById(getFieldContextId());
    }

    /**
     * Ids matching the custom field key pattern are resolved through CustomFieldManager, and all
     * other ids through the IssueField enum. A blank, unknown or deleted id gives an empty name
     * rather than null.
     */
    public String getFieldName(String fieldId) {
        String name = "";
        if (StringUtils.isNotBlank(fieldId)) {
            if (CustomFieldUtil.CUSTOMFIELD_KEY.matcher(fieldId).matches()) {
                CustomField cf = customFieldManager.getCustomFieldObject(fieldId);
                name = cf != null? cf.getName() : "";
            } else {
                IssueField issueField = IssueField.getById(fieldId);
                name = issueField != null? issueField.getName() : "";
            }
        }
        return name;
    }

    /**
     * A null context gives an empty list. The rules are copied into a mutable list so that stale
     * custom field rules can be removed and the rest sorted in place.
     */
    public List<FieldRule> getFieldRules(FieldContext fieldContext) {
        ArrayList<FieldRule> fieldRules = new ArrayList<FieldRule>();
        if (fieldContext != null) {
            fieldRules.addAll(Arrays.asList(fieldContext.getFields()));
        }
        removeRulesForDeletedFields(fieldRules);
        Collections.sort(fieldRules, new FieldRule.EntityComparator());
        return fieldRules;
    }

    /**
     * Keeps every rule whose type is not LOOKUP, WORKFLOW or FILTER. A rule flagged by
     * isIssueLookupRule with some other type therefore appears here and also in getLookupRules.
     */
    public List<FieldRule> getFieldInitializationRules(List<FieldRule> allRules) {
        ArrayList<FieldRule> fieldRules = new ArrayList<FieldRule>();
        for (FieldRule rule : allRules){
            if (rule.getFieldRuleType() == FieldRule.FieldRuleType.LOOKUP ||
                    rule.getFieldRuleType() == FieldRule.FieldRuleType.WORKFLOW ||
                    rule.getFieldRuleType() == FieldRule.FieldRuleType.FILTER) {
                continue;
            } else {
                fieldRules.add(rule);
            }
        }
        return fieldRules;
    }
    public List<FieldRule> getLookupRules(List<FieldRule> allRules) {
        ArrayList<FieldRule> fieldRules = new ArrayList<FieldRule>();
        for (FieldRule rule : allRules){
            // Boolean.TRUE.equals treats a null flag as false, so rules count as lookup rules only
            // when the flag is set or their type is LOOKUP.
            if (Boolean.TRUE.equals(rule.isIssueLookupRule()) || rule.getFieldRuleType() == FieldRule.FieldRuleType.LOOKUP) {
                fieldRules.add(rule);
            }
        }
        return fieldRules;
    }

    public List<FieldRule> getWorkflowRules(List<FieldRule> allRules) {
        ArrayList<FieldRule> fieldRules = new ArrayList<FieldRule>();
        for (FieldRule rule : allRules){
            if (rule.getFieldRuleType() == FieldRule.FieldRuleType.WORKFLOW) {
                fieldRules.add(rule);
            }
        }
        return fieldRules;
    }

    public List<FieldRule> getFilterRules(List<FieldRule> allRules) {
        ArrayList<FieldRule> fieldRules = new ArrayList<FieldRule>();
        for (FieldRule rule : allRules){
            if (rule.getFieldRuleType() == FieldRule.FieldRuleType.FILTER) {
                fieldRules.add(rule);
            }
        }
        return fieldRules;
    }

    /**
     * Only ids in custom field key form are checked; system field ids are always kept. Removal
     * goes through the iterator so the list can shrink during the loop without a
     * ConcurrentModificationException.
     */
    protected void removeRulesForDeletedFields(ArrayList<FieldRule> fieldRules) {
        for (Iterator<FieldRule> it = fieldRules.iterator(); it.hasNext();) {
            FieldRule fieldRule = it.next();

            if (StringUtils.isNotBlank(fieldRule.getFieldId()) &&
                    CustomFieldUtil.CUSTOMFIELD_KEY.matcher(fieldRule.getFieldId()).matches()) {
                if (null == customFieldManager.getCustomFieldObject(fieldRule.getFieldId())) {
                    it.remove();
                }
            }
        }
    }




}
