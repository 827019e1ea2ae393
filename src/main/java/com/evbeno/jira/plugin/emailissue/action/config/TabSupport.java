/*
 * Base for the plugin's admin tab actions. `execute` first asks the authorizer whether its policy
 * is valid and redirects to the license page if not. It then requires the global ADMINISTER
 * permission before handing over to the standard Jira action lifecycle; `doExecute` repeats the
 * permission check. Shared helpers serve the Velocity pages: user-local date formatting, quote
 * escaping, JQL autocomplete JSON and optional new-feature messages. The success result name
 * depends on the Jira version, and each subclass decides which tab is highlighted.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.versionkit.AppVersionManager;
import com.evbeno.jira.plugin.versionkit.AppVersionManagerImpl;

import java.util.Date;

import org.apache.log4j.Logger;

public abstract class TabSupport extends JiraWebActionSupport {

	private AutoCompleteJsonGenerator autoCompleteJsonGenerator;

	/**
	 * Result name returned by `success()` on Jira 6 and later.
	 */
	protected static final String SUCCESS6 = "success6";

	protected Logger logger = Logger.getLogger(this.getClass());

	protected Authorizer authorizer;

	protected DateTimeFormatter dateTimeFormatter;

	protected String jetiAuthPolicy;

	protected ConfigurationManager configurationManager;

	protected AppVersionManager appVersionManager;

    public TabSupport(Authorizer authorizer,
					  DateTimeFormatterFactory dateTimeFormatterFactory,
					  ConfigurationManager configurationManager) {

        this.authorizer = authorizer;
		// The formatter is bound to the user logged in when the action is constructed.
		this.dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser();
		this.configurationManager = configurationManager;

		// Built here rather than injected, so every action instance has its own version check.
		this.appVersionManager = new AppVersionManagerImpl();
	}

	/**
	 * Only this constructor sets `autoCompleteJsonGenerator`; the three JSON getters below need an
	 * action built this way.
	 */
	public TabSupport(Authorizer authorizer,
			DateTimeFormatterFactory dateTimeFormatterFactory,
			ConfigurationManager configurationManager, AutoCompleteJsonGenerator autoCompleteJsonGenerator) {
        this(authorizer, dateTimeFormatterFactory, configurationManager);
		this.autoCompleteJsonGenerator = autoCompleteJsonGenerator;
	}

	@Override
	public String execute() throws Exception {
		//Always a chance to check the license
		if (!checkLicense()) {
			logger.warn("EmailThisIssue licence is invalid. Contact us at support@vendor.example.");
			return getRedirect("/secure/admin/jeti/jetiLicense.jspa");
		}
		if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
			return error();
		}
		return super.execute();
	}

	protected boolean checkLicense() {
		return authorizer.authorize().isValid();
	}

	protected String doExecute() throws Exception {
		if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
			return error();
		}

		return success();
	}

	public String getJetiAuthPolicy() {
		return jetiAuthPolicy;
	}

	public void setJetiAuthPolicy(String jetiAuthPolicy) {
		this.jetiAuthPolicy = jetiAuthPolicy;
	}

	public Authorizer.Policy getPolicy() {
		return authorizer.authorize();
	}

	public String formatDate(Date date) {
		return dateTimeFormatter.format(date);
	}

	public String escapeQuotes(String text) {
		// Null becomes an empty string, and every double quote becomes a single quote, e.g. `say
		// "hi"` becomes `say 'hi'`.
		return text == null ? "" : text.replaceAll("\"", "'");
	}

	abstract public String getActiveTabClass(String tabName);

	public Configuration getGlobalConfiguration() {
		return configurationManager.getGlobalConfiguration();
	}

	protected boolean isBeforeJira6() {
		return appVersionManager.isBeforeJira6();
	}

	public I18nHelper getI18n() {
		return super.getI18nHelper();
	}

	protected String success() {
		// Returns "success" before Jira 6 and "success6" otherwise, so the action's views must be
		// mapped under both names.
		return isBeforeJira6() ? "success" : SUCCESS6;
	}

	protected String error() {
		return "error";
	}

	public String getVisibleFieldNamesJson() throws JSONException {
		return autoCompleteJsonGenerator.getVisibleFieldNamesJson(getLoggedInUser(), getLocale());
	}

	public String getVisibleFunctionNamesJson() throws JSONException {
		return autoCompleteJsonGenerator.getVisibleFunctionNamesJson(getLoggedInUser(), getLocale());
	}

	public String getJqlReservedWordsJson() throws JSONException {
		return autoCompleteJsonGenerator.getJqlReservedWordsJson();
	}

	public String getNewFeatureMessage(String key) {
		String labelKey = "message.new.feature." + key;
		String label = getI18nHelper().getText(labelKey);
		// The code treats getting the key itself back as "no translation", so for key "x" a
		// missing "message.new.feature.x" yields null and no message is shown.
		return labelKey.equals(label) ? null : label;
    }
}
