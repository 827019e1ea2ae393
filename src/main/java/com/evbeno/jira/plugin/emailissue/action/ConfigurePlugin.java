/*
 * Web action for the plugin's admin pages: its default command redirects to the templates page,
 * and its two other commands just return view names for documentation and feedback. Every
 * constructor dependency is passed straight to the Templates superclass.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventTypeManager;
import com.evbeno.jira.plugin.emailissue.action.config.Templates;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParamsDao;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEventDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

public class ConfigurePlugin extends Templates {
	public ConfigurePlugin(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, TemplateDao templateDao, ContextDao contextDao, EventTypeManager eventTypeManager,
			NotificationTemplateDao notificationTemplateDao, NotificationEventDao notificationEventDao,
			ConfigurationManager configurationManager, AutoReplyParamsDao autoReplyParamsDao) {
		super(authorizer, dateTimeFormatterFactory, templateDao, contextDao, eventTypeManager, notificationTemplateDao, notificationEventDao,
				configurationManager, autoReplyParamsDao);
	}

	/**
	 * Reads no request state and always returns the same redirect, so the action's default command
	 * lands on the templates list.
	 */
	protected String doExecute() throws Exception {
		return getRedirect("/secure/admin/jeti/jetiTemplates.jspa");
	}

	/**
	 * Returns only a result name, which the action's view mapping has to resolve.
	 */
	public String doDocumentation() {
		return "documentation";
	}

	public String doFeedback() {
		return "feedback";
	}

}
