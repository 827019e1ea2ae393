/*
 * Bean contract for a form that edits an issue email. It exposes address strings and selected
 * recipient values for to, cc and bcc, subject, body, and options held as one string. It also
 * provides lookups of roles, groups and custom fields, plus the permission and selection checks
 * used when rendering choices. EmailSupportOptionsInitializer fills it from a user's saved
 * settings or from the global configuration.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collection;
import java.util.List;

public interface EmailSupport {

	public abstract String getEmailIssueTo();

	public abstract void setEmailIssueTo(String emailIssueTo);

	public abstract String getEmailIssueCc();

	public abstract String getEmailIssueBcc();

	public abstract void setEmailIssueCc(String emailIssueCc);

	public abstract void setEmailIssueBcc(String emailIssueBcc);

	/**
	 * Selections are string arrays; the initializer fills them by splitting comma-separated stored
	 * values.
	 */
	public abstract String[] getRecipients();

	public abstract void setRecipients(String[] recipients);

	public abstract String[] getCopyrecipients();

	public abstract void setCopyrecipients(String[] copyrecipients);

	public abstract String[] getBlindcopyrecipients();

	public abstract void setBlindcopyrecipients(String[] bcopyrecipients);

	public abstract String getEmailIssueSubject();

	public abstract void setEmailIssueSubject(String emailIssueSubject);

	public abstract String getEmailIssueBody();

	public abstract void setEmailIssueBody(String emailIssueBody);

	/**
	 * Holds the comma-separated key=value form that EmailOptions.toString writes and its String
	 * constructor parses.
	 */
	public abstract String getOptions();

	public abstract void setOptions(String options);

	public abstract boolean isHasBrowseUserPermission();

	public abstract boolean isRecipientSelected(String value);

	public abstract boolean isCopyRecipientSelected(String value);

	public abstract boolean isBypassCommentAllowed();

	public abstract boolean isCommentVisibilityGroups();

	public abstract String getAddAttachments();
	
	public Collection<ProjectRole> getProjectRoles();

	public Collection<ProjectRole> getUserRoles();

	public Collection<Group> getGroups();

	public Collection<String> getUserGroups();

	public List<CustomField> getCustomFields();

	public I18nHelper getI18n();
	
	public boolean isCommentVisibilitySelected(String value);

}
