/*
 * Backs the admin page for a scoped default configuration: a Configuration record limited to a
 * project, an issue type or a JQL filter, with its own sender addresses and sequence number.
 * doDefault loads an existing non-global record by defaultsId and spreads it over the page fields
 * through the inherited showConfiguration and the local setters. doSave checks that some scope is
 * given and that each sender address line is valid, collecting every problem as an error message.
 * It then writes the inherited fields with saveInConfiguration and the scope fields onto a loaded
 * or new record, and redirects to the defaults list. The inherited configurationManager is the
 * store for both loading and saving.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.gzipfilter.org.apache.commons.lang.math.NumberUtils;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EditDefaults extends Config {
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final UserResolver userResolver;
    private String sequenceNumber;
    private Long projectId;
    /**
     * Held as a string and stored as-is, unlike the numeric issue type id used by EditContext.
     */
    private String issueTypeId;
    /**
     * Null, 0 or the global configuration's id all mean "create a new scoped configuration".
     */
    private Long defaultsId;
    /**
     * One sender address per line, lines separated by CRLF.
     */
    private String fromAddresses;

    public EditDefaults(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, ProjectRoleManager projectRoleManager,
                        GroupManager groupManager, CustomFieldManager customFieldManager, EventTypeManager eventTypeManager,
                        GlobalPermissionManager globalPermissionManager, ConfigurationManager configurationManager,
                        ProjectManager projectManager, IssueTypeManager issueTypeManager, UserResolver userResolver) {
        super(authorizer, dateTimeFormatterFactory, projectRoleManager, groupManager, customFieldManager, eventTypeManager,
                globalPermissionManager, configurationManager, userResolver);
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.userResolver = userResolver;
    }

    @Override
    public String getActiveTabClass(String tabName) {
        return "defaultsTab".equals(tabName) ? "active-tab" : "";
    }

    @Override
    public String doDefault() throws Exception {
        Configuration entity;

        // The global configuration is never loaded here, so this page cannot edit it; such an id
        // leaves the form empty.
        if(getDefaultsId() != null && getDefaultsId() > 0 && getDefaultsId() != configurationManager.getGlobalConfiguration().getID()) {
            entity = configurationManager.getConfiguration(getDefaultsId());
            // An id with no matching record also leaves the form empty and still returns success.
            if(entity == null)
                return success();

            showConfiguration(entity);
            setFromAddresses(entity.getFromAddresses());
            setProjectId(entity.getProjectId());
            setIssueTypeId(entity.getIssueTypes());
            // A null sequence number is shown as "1", the same default doSave applies.
            setSequenceNumber(entity.getSequenceNumber() != null ? entity.getSequenceNumber().toString() : "1");
        }

        return success();
    }

    @Override
    public String getContentPage() {
        return "/templates/emailissue/operation/config/defaults-edit.vm";
    }

    public String doSave() {
        try {
            Configuration entity = null;

            // A configuration without project, issue type or JQL would have no scope, so one of
            // the three is required; checking continues so address errors are reported together
            // with this one.
            if(getProjectId() == null && StringUtils.isBlank(getIssueTypeId()) && StringUtils.isBlank(getJqltext())) {
                addErrorMessage("Project or issue type or JQL filter is mandatory.");
            }

            validateEmailAddresses(getFromAddresses());

            // All validation messages are gathered before this single check, so the page shows
            // every problem at once.
            if(getHasErrorMessages())
                return success();

            if(getDefaultsId() != null && getDefaultsId() > 0 && getDefaultsId() != configurationManager.getGlobalConfiguration().getID()) {
                entity = configurationManager.getConfiguration(getDefaultsId());
            }

            // An unknown or excluded id falls through to a new configuration instead of failing.
            if(entity == null) {
                entity = configurationManager.newConfiguration();
            }

            // Inherited fields are written first, then the scope fields of this page are set on
            // the same entity before the single update call.
            saveInConfiguration(entity);
            entity.setFromAddresses(getFromAddresses());
            // Non-numeric or empty text becomes 1.
            entity.setSequenceNumber(NumberUtils.toInt(getSequenceNumber(), 1));
            entity.setProjectId(getProjectId());
            // Blank scope values are stored as null.
            entity.setIssueTypes(StringUtils.isBlank(getIssueTypeId()) ? null : getIssueTypeId());
            entity.setJQLFilter(StringUtils.isBlank(getJqltext()) ? null : getJqltext());

            configurationManager.updateConfiguration(entity);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            addErrorMessage("Configuration could not be saved: " + e.getMessage());
            return success();
        }

        return getRedirect("/secure/admin/jeti/jetiDefaults.jspa");
    }

    private void validateEmailAddresses(String fromAddresses) {
        if(StringUtils.isNoneBlank(fromAddresses)) {
            for(String tok : fromAddresses.split("\r\n")) {
                if(!userResolver.isEmailAddress(tok) && !userResolver.isExtendedEmailAddress(tok)) {
                    addErrorMessage("From Address is not recognized as email address: " + tok);
                }
            }
        }
    }

    public Long getDefaultsId() {
        return defaultsId;
    }

    public void setDefaultsId(Long defaultsId) {
        this.defaultsId = defaultsId;
    }

    public List<Project> getProjects() {
        ArrayList<Project> ret = new ArrayList<Project>(projectManager.getProjectObjects());
        return ret;
    }

    public List<IssueType> getIssueTypes() {
        ArrayList<IssueType> ret = new ArrayList<IssueType>(issueTypeManager.getIssueTypes());
        return ret;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(String issueTypeId) {
        this.issueTypeId = issueTypeId;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getFromAddresses() {
        return fromAddresses;
    }

    public void setFromAddresses(String fromAddresses) {
        this.fromAddresses = fromAddresses;
    }

}
