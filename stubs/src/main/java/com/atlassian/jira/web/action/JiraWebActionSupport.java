/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collection;
import java.util.Locale;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

/**
 * Base of the plug-in's webwork1 actions. Errors live in the maps/collections of webwork's
 * ActionSupport; texts and the user come from the authentication context; a redirect is answered
 * with a result string that carries the target URL.
 */
public class JiraWebActionSupport extends ActionSupport implements CommandDriven {
	private static final long serialVersionUID = 1L;

	/** Prefix of the result string returned by {@link #getRedirect(String)}; the URL follows it. */
	public static final String REDIRECT_RESULT_PREFIX = "redirect:";

	/** The error messages are there from the start (subclasses clear them). */
	public JiraWebActionSupport() {
		errorMessages = new java.util.ArrayList<String>();
	}

	public ApplicationUser getLoggedInUser() {
		return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	}

	public I18nHelper getI18nHelper() {
		return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
	}

	@Override
	public Locale getLocale() {
		return getI18nHelper().getLocale();
	}

	@Override
	public String getText(String key) {
		return getI18nHelper().getText(key);
	}

	public String getText(String key, Object value) {
		return getI18nHelper().getText(key, value);
	}

	/**
	 * Answers "redirect:" followed by the URL; the caller of the action reads the target from it.
	 */
	public String getRedirect(String url) {
		return REDIRECT_RESULT_PREFIX + url;
	}

	/**
	 * As {@link #getRedirect(String)}; the flag says the URL is used as given (not relative to
	 * the context path), which this marker does not change.
	 */
	public String getRedirect(String url, boolean unsafe) {
		return getRedirect(url);
	}

	/** Adds each message, in order. */
	public void addErrorMessages(Collection<String> messages) {
		if (messages != null) {
			for (String message : messages) {
				addErrorMessage(message);
			}
		}
	}

	public boolean hasAnyErrors() {
		return getHasErrors() || getHasErrorMessages();
	}

	public boolean hasGlobalPermission(GlobalPermissionKey permissionKey) {
		return ComponentAccessor.getComponent(GlobalPermissionManager.class).hasPermission(permissionKey, getLoggedInUser());
	}

	public ApplicationProperties getApplicationProperties() {
		return ComponentAccessor.getApplicationProperties();
	}

	public PermissionManager getPermissionManager() {
		return ComponentAccessor.getPermissionManager();
	}

	public IssueManager getIssueManager() {
		return ComponentAccessor.getIssueManager();
	}

	public ConstantsManager getConstantsManager() {
		return ComponentAccessor.getComponent(ConstantsManager.class);
	}

	public DateTimeFormatter getDateTimeFormatter() {
		return ComponentAccessor.getComponent(DateTimeFormatterFactory.class).formatter();
	}
}
