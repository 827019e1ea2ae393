/*
 * Backs the admin form that edits a mail handler's settings, with the handler's parameter string
 * carried in and out through handlerParams. doDefault parses that string into the form fields.
 * Jira's web action support then calls doValidation, and doExecute runs only if validation added
 * no errors. doExecute writes the fields back into handlerParams. The project, issue type and
 * reporter fields are shared by validation, the option lists and serialisation, and each reads the
 * project through getSelectedProject, so a project key typed in any case resolves the same way.
 */
package com.evbeno.jira.plugin.emailissue.handler.webwork;

import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.service.util.ServiceUtils;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.evbeno.jira.plugin.emailissue.handler.MessageHandlerSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Settings screen of a mail handler: project and issue type of new issues, default reporter,
 * whether unknown senders become users, whether quoted text is left out of comments (only for
 * the create-or-comment handler) and whether unprocessable mail is deleted.
 * <p>
 * The handler's current parameters come in as handlerParams, in the "key=value, key=value" form
 * of a mail service's handler.params; "default" fills the form from them. Executing validates the
 * form and gives the new parameters back in handlerParams, in the same form.
 */
public class EditHandlerDetailsWebAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    protected final IssueTypeSchemeManager issueTypeSchemeManager;
    protected final ProjectManager projectManager;
    protected final PluginAccessor pluginAccessor;
    protected final UserManager userManager;

    /**
     * Input and output at once: doDefault reads it as the current parameters, and doExecute
     * overwrites it with the rebuilt string.
     */
    private String handlerParams;
    /**
     * The project key as submitted, possibly with odd case or spaces; normalised only when looked
     * up.
     */
    private String project;
    private String issuetype;
    private String reporterusername;
    /**
     * These flags stay false when the form does not submit them or when no parameters were given.
     */
    private boolean createusers;
    private boolean stripquotes;
    private boolean deleteemail;

    public EditHandlerDetailsWebAction(final IssueTypeSchemeManager issueTypeSchemeManager, final ProjectManager projectManager,
                                       final PluginAccessor pluginAccessor, final UserManager userManager) {
        this.issueTypeSchemeManager = issueTypeSchemeManager;
        this.projectManager = projectManager;
        this.pluginAccessor = pluginAccessor;
        this.userManager = userManager;
    }

    /**
     * Whether the handler being set up is the create-or-comment handler, the only one the
     * stripquotes setting applies to.
     */
    public boolean isCreateOrCommentHandlerSelected() {
        return false;
    }

    @Override
    public String doDefault() throws Exception {
        // The admin check comes before any parsing, so a non-administrator never sees the stored
        // settings.
        if (!isAdministrator()) {
            return ERROR;
        }
        // With blank parameters every field keeps its current value, so a new handler starts with
        // an empty form.
        if (StringUtils.isNotBlank(handlerParams)) {
            // A key missing from the string gives null, and trimToNull also turns a blank value
            // into null, so the form shows it as unset.
            final Map<String, String> params = ServiceUtils.getParameterMap(handlerParams);
            project = StringUtils.trimToNull(params.get(MessageHandlerSupport.KEY_PROJECT));
            issuetype = StringUtils.trimToNull(params.get(MessageHandlerSupport.KEY_ISSUETYPE));
            reporterusername = StringUtils.trimToNull(params.get(MessageHandlerSupport.KEY_REPORTERUSERNAME));
            createusers = Boolean.parseBoolean(params.get(MessageHandlerSupport.KEY_CREATEUSERS));
            final String stripquotesParam = params.get(MessageHandlerSupport.KEY_STRIPQUOTES);
            // This is read differently from the other flags: a missing key gives false, but any
            // present value other than "false" gives true. For example "" and "yes" both enable
            // stripquotes, while createusers=yes parses as false.
            stripquotes = stripquotesParam != null && !"false".equalsIgnoreCase(stripquotesParam.trim());
            deleteemail = Boolean.parseBoolean(params.get(MessageHandlerSupport.KEY_DELETEEMAIL));
        }
        return INPUT;
    }

    @Override
    protected void doValidation() {
        // The project is looked up once here, and the issue-type check uses that same result.
        final Project selectedProject = getSelectedProject();
        if (StringUtils.isBlank(project)) {
            addError("project", "Select the project new issues are created in.");
        } else if (selectedProject == null) {
            addError("project", "There is no project with key '" + project + "'.");
        }
        if (StringUtils.isBlank(issuetype)) {
            addError("issuetype", "Select the issue type of new issues.");
        } else if (selectedProject != null && !isIssueTypeOfProject(selectedProject, issuetype)) {
            addError("issuetype", "Project " + selectedProject.getKey() + " has no issue type with id '" + issuetype + "'.");
        }
        if (StringUtils.isNotBlank(reporterusername)) {
            // Either character would break the "key=value, key=value" format when the string is
            // parsed again.
            if (StringUtils.containsAny(reporterusername, ",=")) {
                addError("reporterusername", "A user name with ',' or '=' cannot be stored as a handler parameter.");
            } else if (userManager.getUserByName(reporterusername.trim()) == null) {
                addError("reporterusername", "There is no user '" + reporterusername.trim() + "'.");
            }
        }
    }

    @Override
    protected String doExecute() throws Exception {
        if (!isAdministrator()) {
            return ERROR;
        }
        // LinkedHashMap keeps insertion order, so the entries always come out in the order they
        // are put.
        final Map<String, String> params = new LinkedHashMap<String, String>();
        // This relies on doValidation having rejected a blank or unknown project, so
        // getSelectedProject is not null here. The stored key is the project's real key, not the
        // text as typed.
        params.put(MessageHandlerSupport.KEY_PROJECT, getSelectedProject().getKey());
        params.put(MessageHandlerSupport.KEY_ISSUETYPE, issuetype.trim());
        if (StringUtils.isNotBlank(reporterusername)) {
            params.put(MessageHandlerSupport.KEY_REPORTERUSERNAME, reporterusername.trim());
        }
        params.put(MessageHandlerSupport.KEY_CREATEUSERS, String.valueOf(createusers));
        // The stripquotes entry is written only when this returns true.
        if (isCreateOrCommentHandlerSelected()) {
            params.put(MessageHandlerSupport.KEY_STRIPQUOTES, String.valueOf(stripquotes));
        }
        params.put(MessageHandlerSupport.KEY_DELETEEMAIL, String.valueOf(deleteemail));

        final List<String> entries = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            entries.add(entry.getKey() + "=" + entry.getValue());
        }
        // Worked example: project ABC, issue type 10001, no reporter and only deleteemail set give
        // four entries (project, issuetype, createusers, deleteemail). They are joined with ", "
        // in that order, and the reporter entry is left out.
        handlerParams = StringUtils.join(entries, ", ");
        return SUCCESS;
    }

    /**
     * The projects to choose from: name and key.
     */
    public List<OptionModel> getProjects() {
        final List<OptionModel> projects = new ArrayList<OptionModel>();
        // Lists every project the manager returns; the key is the submitted value that
        // getSelectedProject later resolves.
        for (Project p : projectManager.getProjectObjects()) {
            projects.add(new OptionModel(p.getName(), p.getKey()));
        }
        return projects;
    }

    /**
     * The issue types of the selected project: name and id; empty while no project is selected.
     */
    public List<IssueTypeModel> getIssueTypes() {
        final List<IssueTypeModel> issueTypes = new ArrayList<IssueTypeModel>();
        final Project selectedProject = getSelectedProject();
        if (selectedProject != null) {
            // Follows the project's issue type scheme, the same source isIssueTypeOfProject checks
            // against.
            for (IssueType type : issueTypeSchemeManager.getIssueTypesForProject(selectedProject)) {
                issueTypes.add(new IssueTypeModel(type.getName(), type.getId()));
            }
        }
        return issueTypes;
    }

    public String getHandlerParams() {
        return handlerParams;
    }

    public void setHandlerParams(String handlerParams) {
        this.handlerParams = handlerParams;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getIssuetype() {
        return issuetype;
    }

    public void setIssuetype(String issuetype) {
        this.issuetype = issuetype;
    }

    public String getReporterusername() {
        return reporterusername;
    }

    public void setReporterusername(String reporterusername) {
        this.reporterusername = reporterusername;
    }

    public boolean isCreateusers() {
        return createusers;
    }

    public void setCreateusers(boolean createusers) {
        this.createusers = createusers;
    }

    public boolean isStripquotes() {
        return stripquotes;
    }

    public void setStripquotes(boolean stripquotes) {
        this.stripquotes = stripquotes;
    }

    public boolean isDeleteemail() {
        return deleteemail;
    }

    public void setDeleteemail(boolean deleteemail) {
        this.deleteemail = deleteemail;
    }

    /**
     * The project of the given key, ignoring case; null when none is given or found.
     */
    private Project getSelectedProject() {
        // Example: " abc " becomes "ABC". Locale.ENGLISH keeps the upper-casing from depending on
        // the server's default locale.
        return StringUtils.isBlank(project) ? null : projectManager.getProjectObjByKey(project.trim().toUpperCase(Locale.ENGLISH));
    }

    private boolean isIssueTypeOfProject(Project selectedProject, String issueTypeId) {
        for (IssueType type : issueTypeSchemeManager.getIssueTypesForProject(selectedProject)) {
            // The submitted id is trimmed before the exact comparison, matching the trimmed value
            // doExecute stores.
            if (type.getId().equals(issueTypeId.trim())) {
                return true;
            }
        }
        return false;
    }

    private boolean isAdministrator() {
        if (hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return true;
        }
        // As a side effect, the error message is queued so the ERROR result has text to show.
        addErrorMessage("Only administrators may change the settings of mail handlers.");
        return false;
    }
}
