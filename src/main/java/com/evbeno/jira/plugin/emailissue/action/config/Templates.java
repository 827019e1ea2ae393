/*
 * Backs the templates admin tab: it lists, copies and deletes email templates. `getTemplates`
 * returns templates matching the optional filter, sorted with `Template.EntityComparator`.
 * `doDelete` removes a template only when no context, notification event or mail-handler
 * auto-reply setting refers to it; otherwise it adds one error message and keeps the record.
 * `doCopy` duplicates a template through the DAO and redirects to the list. The constructor takes
 * one snapshot of the system event types, and the view page depends on the Jira version.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParamsDao;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEvent;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEventDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.template.EmailTemplateTheme;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Templates extends TabSupport {

	/**
	 * Primitive, so an unbound parameter reads as 0, which both actions treat as "no template
	 * selected".
	 */
	private long templateId;

	private TemplateDao templateDao;
	private ContextDao contextDao;
	private NotificationTemplateDao notificationTemplateDao;
	private NotificationEventDao notificationEventDao;
	private String filter;
	private EventTypeManager eventTypeManager;
	/**
	 * Snapshot of the system event types taken once in the constructor; later changes to event
	 * types are not seen by this instance.
	 */
	private List<EventType> systemEventTypes;
	private AutoReplyParamsDao autoReplyParamsDao;

	public Templates(Authorizer authorizer,
                     DateTimeFormatterFactory dateTimeFormatterFactory,
                     TemplateDao templateDao,
                     ContextDao contextDao,
                     EventTypeManager eventTypeManager,
                     NotificationTemplateDao notificationTemplateDao,
                     NotificationEventDao notificationEventDao,
                     ConfigurationManager configurationManager,
                     AutoReplyParamsDao autoReplyParamsDao) {

        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.templateDao = templateDao;
		this.contextDao = contextDao;
		this.notificationEventDao = notificationEventDao;
		this.notificationTemplateDao = notificationTemplateDao;
		this.eventTypeManager = eventTypeManager;
		// Copied into a local list so the filtering below removes entries only from this copy.
		this.systemEventTypes = new ArrayList<EventType>(eventTypeManager.getEventTypes());
        this.autoReplyParamsDao = autoReplyParamsDao;
		// Removal goes through the iterator so the list can shrink during the loop without a
		// `ConcurrentModificationException`.
		for(Iterator<EventType> it = systemEventTypes.iterator(); it.hasNext();) {
			EventType eventType = it.next();
			if(!eventType.isSystemEventType()) {
				it.remove();
			}
		}
	}

	public String getContentPage() {
		return isBeforeJira6() ? "/templates/emailissue/operation/config/templates.vm" : "/templates/emailissue/operation/config/templates6.vm";
	}

	@Override
	public String getActiveTabClass(String tabName) {
		return "templatesTab".equals(tabName) ? "active-tab" : "";
	}

    public List<Template> getTemplates() {
        // The filter is passed to the DAO as bound, possibly null, and each call returns a new
        // sorted list.
        ArrayList<Template> templates = new ArrayList<Template>(Arrays.asList(templateDao.filter(filter)));
        Collections.sort(templates, new Template.EntityComparator());
        return templates;
    }

	public String doDelete() {
		if (templateId != 0) {
			// One query checks both template columns against the same id, so a context using the
			// template either way blocks deletion.
			Context[] hits = contextDao.filter("TEMPLATE_ID = ? OR PREFILL_TEMPLATE_ID = ?",templateId, templateId);
            // Null and empty results both mean no references.
            if(hits != null && hits.length > 0) {
            	// The checks stop at the first kind of reference found, so only one error message
            	// is ever added.
            	addErrorMessage("There are Contexts using this template, therefore the template cannot be deleted.");
            } else {
            	NotificationEvent[] events = notificationEventDao.filter("TEMPLATE_ID = ?", templateId);
            	if(events != null && events.length > 0) {
            		addErrorMessage("There are Notifications using this template, therefore the template cannot be deleted.");
                } else {
                    AutoReplyParams[] autoReplyParams = autoReplyParamsDao.filter("TEMPLATE_ID = ? OR COMMENT_TEMPLATE_ID = ?", templateId, templateId);
                    if (autoReplyParams != null && autoReplyParams.length > 0) {
                        addErrorMessage("There are Mail Handler Configurations using this template, therefore the template cannot be deleted.");
                    } else {
                        // An id with no stored template is ignored without an error.
                        Template template = templateDao.getById(templateId);
                        if (template != null) {
                            templateDao.delete(template);
                        }
                    }
                }
			}
		}
		// Returns the success result whether or not the template was deleted, so the page
		// re-renders and shows any error message.
		return success();
	}
	
	public String doCopy() {
		if (templateId != 0) {
			Template template = templateDao.getById(templateId);
			if (template != null) {
				templateDao.copy(template);
			}
		}
		// Redirects to the list even when the id was 0 or unknown.
		return getRedirect("/secure/admin/jeti/jetiTemplates.jspa");
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}
	
	public List<EventType> getSystemEventTypes() {
		return systemEventTypes;
	}

	public List<EmailTemplateTheme> getThemes() {
		// Lists every theme constant in declaration order.
		return Arrays.asList(EmailTemplateTheme.values());
    }
}
