/*
 * Admin tab that lists non-global configurations and lets each be deleted or re-saved by id.
 * getConfigurations loads them through the defaults configuration manager and turns each one into
 * a DefaultsModel. Along the way it resolves project, issue type, recipient and role ids into
 * display names for the defaults.vm template. doDelete and doSave act only on a positive
 * configurationId, and both always redirect back to the defaults page. The superclass and this
 * class each receive a ConfigurationManager through a separate constructor argument.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Defaults extends TabSupport
{
    /**
     * Used by every call in this class; both constructors fill it from
     * defaultsConfigurationManager, not from the configurationManager passed to the superclass.
     */
    private final ConfigurationManager configurationManager;
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final ProjectRoleManager projectRoleManager;
    private final GroupManager groupManager;
    private final CustomFieldManager customFieldManager;

    /**
     * Request parameter naming the configuration to delete or save; a null or non-positive value
     * makes both actions only redirect.
     */
    private Long configurationId;

    public Defaults(final Authorizer authorizer, final DateTimeFormatterFactory dateTimeFormatterFactory, final ConfigurationManager configurationManager, final ConfigurationManager defaultsConfigurationManager, final ProjectManager projectManager, final IssueTypeManager issueTypeManager, final ProjectRoleManager projectRoleManager, final GroupManager groupManager, final CustomFieldManager customFieldManager)
    {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.configurationManager = defaultsConfigurationManager;
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.projectRoleManager = projectRoleManager;
        this.groupManager = groupManager;
        this.customFieldManager = customFieldManager;
    }
    
    /**
     * Same wiring as the first constructor, plus the autocomplete generator passed on to the
     * superclass.
     */
    public Defaults(final Authorizer authorizer, final DateTimeFormatterFactory dateTimeFormatterFactory, final ConfigurationManager configurationManager, final AutoCompleteJsonGenerator autoCompleteJsonGenerator, final ConfigurationManager defaultsConfigurationManager, final ProjectManager projectManager, final IssueTypeManager issueTypeManager, final ProjectRoleManager projectRoleManager, final GroupManager groupManager, final CustomFieldManager customFieldManager)
    {
        super(authorizer, dateTimeFormatterFactory, configurationManager, autoCompleteJsonGenerator);
        this.configurationManager = defaultsConfigurationManager;
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.projectRoleManager = projectRoleManager;
        this.groupManager = groupManager;
        this.customFieldManager = customFieldManager;
    }

    public String doDelete() {
    	
    	// Only a positive id triggers the lookup and delete; the redirect happens in every case.
    	if (getConfigurationId() != null && getConfigurationId() > 0) {
    
    		final Configuration configuration = configurationManager.getConfiguration(getConfigurationId());
    		configurationManager.deleteConfiguration(configuration);
    	}
    	
    	return getRedirect("/secure/admin/jeti/jetiDefaults.jspa");
    }
    
    public String doSave() {
    	if (getConfigurationId() != null && getConfigurationId() > 0)
    	{

    		// The stored configuration is loaded and handed to updateConfiguration as loaded; this
    		// method copies no request values into it.
    		final Configuration configuration = configurationManager.getConfiguration(getConfigurationId());

    		configurationManager.updateConfiguration(configuration);
    	}

    	return getRedirect("/secure/admin/jeti/jetiDefaults.jspa");
    	
    }

    @Override
    public String getActiveTabClass(String tabName)
    {
        // Marks only the tab named defaultsTab as active.
        return "defaultsTab".equals(tabName) ? "active-tab" : "";
    }

    public Long getConfigurationId()
    {
        return configurationId;
    }

    public void setConfigurationId(Long configurationId)
    {
        this.configurationId = configurationId;
    }

    public List<DefaultsModel> getConfigurations()
    {
        final List<Configuration> configs = configurationManager.getAllNonGlobalConfigurations();
        // One model per configuration, kept in the order the manager returns them.
        final List<DefaultsModel> models = new ArrayList<DefaultsModel>(configs.size());
        for (Configuration c : configs)
        {
            models.add(toModel(c));
        }
        return models;
    }

    public String getContentPage() {
        return "/templates/emailissue/operation/config/defaults.vm";
    }

    /**
     * Returns "" for a null id and the project's name when it exists. When an id is set but the
     * project is gone, it returns an HTML fragment, so callers get markup rather than plain text
     * in that case.
     */
    public String getProjectName(Long projectId)
    {
        if (projectId == null) return "";
        final Project p = projectId == null ? null : projectManager.getProjectObj(projectId);
        // Checks if a project was actually deleted, vs no project specified
        return p == null ?  "<span style='color:red; font-style:italic;'>Project has been deleted</span>" :  p.getName();
    }

    /**
     * Covers the same three cases as getProjectName, using the issue type's translated name.
     */
    public String getIssueTypeName(String issueTypeId)
    {
        if (issueTypeId == null) return "";
        final IssueType t = issueTypeManager.getIssueType(issueTypeId);
        return t == null ? "<span style='color:red; font-style:italic;'>Issue type has been deleted</span>" : t.getNameTranslation();
    }

    /**
     * Flattens one Configuration into display strings and flags, resolving every id here so the
     * template only prints values.
     */
    private DefaultsModel toModel(final Configuration config)
    {
        final DefaultsModel model = new DefaultsModel();
        model.setId(config.getID());
        // A project id of 0 or less, like null, gives a null name here. getProjectName alone would
        // return an empty string for null.
        model.setProjectName(config.getProjectId() != null && config.getProjectId() > 0 ? getProjectName(config.getProjectId()) : null);
        // The whole issue-types string is looked up as a single issue type id.
        model.setIssueTypeName(StringUtils.isNotBlank(config.getIssueTypes()) ? getIssueTypeName(config.getIssueTypes()) : null);
        model.setJql(config.getJQLFilter());
        model.setTo(config.getEmailIssueTo());
        model.setCc(config.getEmailIssueCc());
        model.setBcc(config.getEmailIssueBcc());
        // Each recipient list is stored as one comma-separated string. Null becomes an empty
        // array, so buildRecipients gets no entries, and the returned map is reduced to display
        // names.
        Map<String, Recipient> recipientIndex = Recipient.buildRecipients(config.getRecipients() == null ? new String[0] : config.getRecipients().split(","), customFieldManager, groupManager, projectRoleManager, getI18n());
        model.setRecipients(getRecipientNames(recipientIndex));

        recipientIndex = Recipient.buildRecipients(config.getCopyrecipients() == null ? new String[0] : config.getCopyrecipients().split(","), customFieldManager, groupManager, projectRoleManager, getI18n());
        model.setCcRecipients(getRecipientNames(recipientIndex));

        recipientIndex = Recipient.buildRecipients(config.getBlindcopyrecipients() == null ? new String[0] : config.getBlindcopyrecipients().split(","), customFieldManager, groupManager, projectRoleManager, getI18n());
        model.setBccRecipients(getRecipientNames(recipientIndex));
        
        if(StringUtils.isNoneBlank(config.getFromAddresses())) {
        	model.getFromAddresses().addAll(Arrays.asList(config.getFromAddresses().split("\r\n")));
        }
        model.setEmailFormat(config.getEmailFormat());
        // Flags are stored as integers and only 1 counts as true; 0, 2 or any other value gives
        // false.
        model.setAddRecipientToWatchers(config.getAddToWatchers() == 1);
        model.setSendAsUser(config.getMailAsMe() == 1);
        model.setReplyToUser(config.getReplyToMe() == 1);
        model.setAddCommentsToEmail(config.getAddComments() == 1);
        model.setSuppressCommentEvent(config.getSuppressCommentEvent() == 1);
        
        // Visibility carries a prefix. "g:" is followed by a group name shown as is, so "g:staff"
        // shows "staff". "r:" is followed by a project role id, shown as the role's name, or null
        // if the role no longer exists. Any other prefix leaves visibility null.
        if (StringUtils.isNotBlank(config.getCommentVisibility()))
        {
            if (config.getCommentVisibility().startsWith("g:"))
            {
                model.setCommentVisibility(config.getCommentVisibility().substring(2));
            }
            else if (config.getCommentVisibility().startsWith("r:"))
            {
                // Long.parseLong throws NumberFormatException when the text after "r:" is not
                // numeric, as in "r:abc".
                final long roleId = Long.parseLong(config.getCommentVisibility().substring(2));
                final ProjectRole role = projectRoleManager.getProjectRole(roleId);
                model.setCommentVisibility(role == null ? null : role.getName());
            }
        }

        return model;
    }

    /**
     * Collects display names into a new list in the map's iteration order; an empty map gives an
     * empty list.
     */
    private List<String> getRecipientNames(final Map<String, Recipient> recipientIndex)
    {
        final List<String> names = new LinkedList<>();

        for (Recipient r : recipientIndex.values())
        {
            names.add(r.getDisplayName());
        }

        return names;
    }

    /**
     * Plain view model read by the template. fromAddresses starts as an empty list so toModel can
     * append to it, while the three recipient lists stay null until set.
     */
    public static class DefaultsModel {
        private long id;
        private String projectName;
        private String issueTypeName;
        private String jql;
        private String to;
        private List<String> recipients;
        private String cc;
        private List<String> ccRecipients;
        private String bcc;
        private List<String> bccRecipients;
        private List<String> fromAddresses = new LinkedList<>();
        private String emailFormat;
        private boolean addRecipientToWatchers;
        private boolean sendAsUser;
        private boolean replyToUser;
        private boolean addCommentsToEmail;
        private String commentVisibility;
        private boolean suppressCommentEvent;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public String getIssueTypeName() {
            return issueTypeName;
        }

        public void setIssueTypeName(String issueTypeName) {
            this.issueTypeName = issueTypeName;
        }

        public String getJql() {
            return jql;
        }

        public void setJql(String jql) {
            this.jql = jql;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public List<String> getRecipients() {
            return recipients;
        }

        public void setRecipients(List<String> recipients) {
            this.recipients = recipients;
        }

        public String getCc() {
            return cc;
        }

        public void setCc(String cc) {
            this.cc = cc;
        }

        public List<String> getCcRecipients() {
            return ccRecipients;
        }

        public void setCcRecipients(List<String> ccRecipients) {
            this.ccRecipients = ccRecipients;
        }

        public String getBcc() {
            return bcc;
        }

        public void setBcc(String bcc) {
            this.bcc = bcc;
        }

        public List<String> getBccRecipients() {
            return bccRecipients;
        }

        public void setBccRecipients(List<String> bccRecipients) {
            this.bccRecipients = bccRecipients;
        }

        public String getEmailFormat() {
            return emailFormat;
        }

        public void setEmailFormat(String emailFormat) {
            this.emailFormat = emailFormat;
        }

        public boolean isAddRecipientToWatchers() {
            return addRecipientToWatchers;
        }

        public void setAddRecipientToWatchers(boolean addRecipientToWatchers) {
            this.addRecipientToWatchers = addRecipientToWatchers;
        }

        public boolean isSendAsUser() {
            return sendAsUser;
        }

        public void setSendAsUser(boolean sendAsUser) {
            this.sendAsUser = sendAsUser;
        }

        public boolean isReplyToUser() {
            return replyToUser;
        }

        public void setReplyToUser(boolean replyToUser) {
            this.replyToUser = replyToUser;
        }

        public boolean isAddCommentsToEmail() {
            return addCommentsToEmail;
        }

        public void setAddCommentsToEmail(boolean addCommentsToEmail) {
            this.addCommentsToEmail = addCommentsToEmail;
        }

        public String getCommentVisibility() {
            return commentVisibility;
        }

        public void setCommentVisibility(String commentVisibility) {
            this.commentVisibility = commentVisibility;
        }

        public boolean isSuppressCommentEvent() {
            return suppressCommentEvent;
        }

        public void setSuppressCommentEvent(boolean suppressCommentEvent) {
            this.suppressCommentEvent = suppressCommentEvent;
        }

		public List<String> getFromAddresses() {
			return fromAddresses;
		}

		public void setFromAddresses(List<String> fromAddresses) {
			this.fromAddresses = fromAddresses;
		}
    }
}
