/*
 * Holds the values for composing an issue email: body, subject, To, Cc and Bcc text, attachment
 * choice, template id and list, recipient collections and custom fields. It also holds the current
 * user's roles and groups, an I18nHelper and several flags, each behind a getter and a setter.
 * Nothing is computed or validated. Setters store the reference they are given and getters return
 * it as is, so a value read before it is set comes back null or false. The one live value is
 * isCommentVisibilityGroups, which reads the application properties on every call.
 */
package com.evbeno.jira.plugin.emailissue.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.util.I18nHelper;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.entity.Template;

import java.util.Collection;
import java.util.List;

public class VelocityHelper {

    /**
     * Stays null until setI18n is called, because this class never creates one itself.
     */
    private I18nHelper i18n;

    private boolean bypassCommentAllowed;

    private Collection<ProjectRole> userRoles;

    private Collection<String> userGroups;

    private EmailOptions emailOptions;

    private String emailIssueBody;
    private String emailIssueSubject;
    private String emailIssueTo;
    private String emailIssueCc;
    private String emailIssueBcc;
    /**
     * Kept as a String rather than a boolean, and nothing here parses or checks it.
     */
    private String addAttachments;
    /**
     * Boxed Integer, so it stays null until set, while the boolean fields default to false.
     */
    private Integer templateId;
    private boolean includeComment;
    private boolean userOptionsEnabled;
    private boolean bccEnabled;

    /**
     * These collections are independent of the emailIssueTo, emailIssueCc and emailIssueBcc
     * strings, and nothing here keeps the two forms in step.
     */
    private Collection<String> recipients;
    private Collection<String> blindcopyrecipients;

    private Collection<String> copyrecipients;

    private List<CustomField> customFields;

    private boolean licenseValid;

    /**
     * The field is public as well as reachable through getTemplates and setTemplates, so a write
     * can go around the setter.
     */
    public List<Template> templates;

    private String filter;

    public I18nHelper getI18n() {
        return i18n;
    }

    public void setI18n(I18nHelper i18n) {
        this.i18n = i18n;
    }

    public boolean isBypassCommentAllowed() {
        return bypassCommentAllowed;
    }

    public void setBypassCommentAllowed(boolean bypassCommentAllowed) {
        this.bypassCommentAllowed = bypassCommentAllowed;
    }

    /**
     * No field backs this value: each call asks Jira's global application properties for the
     * option, so it reflects the current setting with no setter involved.
     */
    public boolean isCommentVisibilityGroups() {
		return ComponentAccessor.getApplicationProperties()
				.getOption("jira.comment.level.visibility.groups");
	}

    public Collection<ProjectRole> getUserRoles() {
        return userRoles;
    }

    /**
     * Alias of getUserRoles that returns the same stored collection.
     */
    public Collection<ProjectRole> getProjectRoles() {
        return userRoles;
    }
    
    public void setUserRoles(Collection<ProjectRole> userRoles) {
        this.userRoles = userRoles;
    }

    /**
     * Alias of getUserGroups that returns the same stored collection.
     */
    public Collection<String> getGroups() {
        return getUserGroups();
    }

    public Collection<String> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Collection<String> userGroups) {
        this.userGroups = userGroups;
    }

	public EmailOptions getEmailOptions() {
		return emailOptions;
	}

	public void setEmailOptions(EmailOptions emailOptions) {
		this.emailOptions = emailOptions;
	}

	public String getEmailIssueBody() {
		return emailIssueBody;
	}

	public void setEmailIssueBody(String emailIssueBody) {
		this.emailIssueBody = emailIssueBody;
	}

	public String getEmailIssueSubject() {
		return emailIssueSubject;
	}

	public void setEmailIssueSubject(String emailIssueSubject) {
		this.emailIssueSubject = emailIssueSubject;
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

	public String getAddAttachments() {
		return addAttachments;
	}

	public void setAddAttachments(String addAttachments) {
		this.addAttachments = addAttachments;
	}

	public Collection<String> getRecipients() {
		return recipients;
	}

	public void setRecipients(Collection<String> recipients) {
		this.recipients = recipients;
	}

	public Collection<String> getCopyrecipients() {
		return copyrecipients;
	}

	public void setCopyrecipients(Collection<String> copyrecipients) {
		this.copyrecipients = copyrecipients;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(boolean licenseValid) {
		this.licenseValid = licenseValid;
	}

	public boolean isIncludeComment() {
		return includeComment;
	}

	public void setIncludeComment(boolean includeComment) {
		this.includeComment = includeComment;
	}

	public boolean isUserOptionsEnabled() {
		return userOptionsEnabled;
	}

	public void setUserOptionsEnabled(boolean userOptionsEnabled) {
		this.userOptionsEnabled = userOptionsEnabled;
	}

	public List<Template> getTemplates() {
		return templates;
	}

	public void setTemplates(List<Template> templates) {
		this.templates = templates;
	}

	public Integer getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
	}

	public String getEmailIssueBcc() {
		return emailIssueBcc;
	}

	public void setEmailIssueBcc(String emailIssueBcc) {
		this.emailIssueBcc = emailIssueBcc;
	}

	public Collection<String> getBlindcopyrecipients() {
		return blindcopyrecipients;
	}

	public void setBlindcopyrecipients(Collection<String> blindcopyrecipients) {
		this.blindcopyrecipients = blindcopyrecipients;
	}

	/**
	 * This flag is separate from the emailIssueBcc text and the blindcopyrecipients collection,
	 * and setting one leaves the others unchanged.
	 */
	public void setBccEnabled(boolean bccEnabled) {
		this.bccEnabled = bccEnabled;
	}

	public boolean isBccEnabled() {
		return bccEnabled;
	}
	
	public String getFilter() {
		return filter;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}
    
}
