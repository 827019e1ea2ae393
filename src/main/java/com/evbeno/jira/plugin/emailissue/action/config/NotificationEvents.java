/*
 * Backs the admin page that attaches event bindings to one notification template: it lists the
 * template's events, adds new bindings and deletes them. notificationTemplateId must be set first,
 * because getNotificationEvents, getNotificationTemplate and doAdd all read it. doAdd reads the
 * submitted event, template and type fields and creates a NotificationEvent through the DAO, then
 * redirects to that event's edit page. The two filter methods split a list of events into
 * issue-event bindings and Service Desk customer notifications. Each split list is sorted for
 * display.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEvent;
import com.evbeno.jira.plugin.emailissue.entity.NotificationEventDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationRecipientDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplate;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.events.ServiceDeskEvent;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class NotificationEvents extends TabSupport {
    private static Logger logger = Logger.getLogger(NotificationEvents.class);

    private EventTypeManager eventTypeManager;
    private NotificationEventDao notificationEventDao;
    private NotificationTemplateDao notificationTemplateDao;
    private TemplateDao templateDao;
    private NotificationRecipientDao recipientDao;

    /**
     * A primitive long, so it defaults to 0 when never set; getNotificationTemplate and doAdd
     * treat any value of 0 or less as no template selected.
     */
    private long notificationTemplateId;
    private Long notificationEventId;
    private Long eventTypeId;
    private Long templateId;
    private Long sdEventTypeId;
    /**
     * Compared case-insensitively with "issueEvent" in doAdd; any other value, including null,
     * selects sdEventTypeId instead of eventTypeId.
     */
    private String eventNotificationType;

    public NotificationEvents(
        Authorizer authorizer,
        DateTimeFormatterFactory dateTimeFormatterFactory,
        TemplateDao templateDao,
        NotificationTemplateDao notificationTemplateDao,
        NotificationEventDao notificationEventDao,
        NotificationRecipientDao recipientDao,
        EventTypeManager eventTypeManager,
        ConfigurationManager configurationManager
    ) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.templateDao = templateDao;
        this.notificationTemplateDao = notificationTemplateDao;
        this.notificationEventDao = notificationEventDao;
        this.recipientDao = recipientDao;
        this.eventTypeManager = eventTypeManager;

    }

    /**
     * Queries only the events whose NOTIFICATION_TEMPLATE_ID equals the current
     * notificationTemplateId. The DAO array is wrapped in an ArrayList so the result can be sorted
     * and changed by the caller.
     */
    public List<NotificationEvent> getNotificationEvents() {
        ArrayList<NotificationEvent> events = new ArrayList<NotificationEvent>(
            Arrays.asList(
                notificationEventDao.filter(
                    "NOTIFICATION_TEMPLATE_ID = ?",
                    notificationTemplateId)));
        Collections.sort(events, new NotificationEvent.EntityComparator());
        return events;
    }


    @Override
    public String getActiveTabClass(String tabName) {
        return "notificationsTab".equals(tabName) ? "active-tab" : "";
    }

    public long getNotificationTemplateId() {
        return notificationTemplateId;
    }

    public void setNotificationTemplateId(long notificationTemplateId) {
        this.notificationTemplateId = notificationTemplateId;
    }

    public String getContentPage() {
        return "/templates/emailissue/operation/config/notification-events6.vm";
    }

    public List<Template> getTemplates() {
        ArrayList<Template> templates = new ArrayList<Template>(
            Arrays.asList(templateDao.findAll("NAME ASC")));
        Collections.sort(templates, new Template.EntityComparator());
        return templates;
    }

    /**
     * The manager's collection is copied into a new list before the insert, so adding the default
     * entry leaves the manager's own collection unchanged.
     */
    public List<EventType> getEventTypes() {
        ArrayList<EventType> eventTypes = new ArrayList<EventType>(eventTypeManager.getEventTypes());
        // Index 0 puts the default event type ahead of every type the manager returns, so it is
        // listed first.
        eventTypes.add(0, NotificationEvent.DEFAULT_EVENT_TYPE);
        return eventTypes;
    }

    public List<EventType> getServiceDeskEventTypes() {
        ArrayList<EventType> eventTypes = new ArrayList<EventType>(ServiceDeskEvent.toEventTypes());
        return eventTypes;
    }

    /**
     * Returns null without touching the DAO when no positive template id is set.
     */
    public NotificationTemplate getNotificationTemplate() {
        return notificationTemplateId > 0
            ? notificationTemplateDao.getById(notificationTemplateId)
            : null;
    }

    /**
     * Returns the error result unless the user holds the ADMINISTER global permission. Every other
     * path ends in success(), except a completed create, which redirects.
     */
    public String doAdd() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }

        if (notificationTemplateId > 0) {
            //Check if adding issue notification or SD listener
            final Long baseEventId = ("issueEvent".equalsIgnoreCase(eventNotificationType))?eventTypeId:sdEventTypeId;

            // No event type id, so don't do anything
            if (baseEventId == null) {
                // Neither event type id was submitted for the chosen kind, so nothing is created.
                return success();
            }

            NotificationTemplate notification =
                notificationTemplateDao.getById(notificationTemplateId);

            // An id that is null or 0 means no template, and null is passed to create.
            Template template = templateId == null || templateId == 0
                ? null
                : templateDao.getById(templateId);

            if (notification != null) {
                // The sign of the chosen id is split: its magnitude is stored as the event type
                // id, and the boolean argument is true only for a negative id. For example, -3 is
                // stored as 3 with true, while 5 is stored as 5 with false.
                NotificationEvent notificationEvent =
                    notificationEventDao.create(
                        notification,
                        Long.valueOf(Math.abs(baseEventId.longValue())),
                        template,
                        baseEventId.longValue() < 0,
                        null);
                // Sends the admin to the edit page of the event that was just created, using the
                // ID the DAO assigned.
                return getRedirect("/secure/admin/jeti/jetiEditNotificationEvent.jspa?notificationEventId="+
                    notificationEvent.getID());
                }
        }

        // Also reached when the template id is 0 or less, or when no template has that id.
        return success();
    }

    /**
     * Does nothing if the id is null, 0 or less, or matches no event, and still returns success.
     */
    public String doDelete() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }

        if (notificationEventId != null && notificationEventId > 0) {
            NotificationEvent event = notificationEventDao.getById(notificationEventId);
            if (event != null) {
                notificationEventDao.delete(event);
            }
        }
        return success();
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public void setEventTypeId(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getNotificationEventId() {
        return notificationEventId;
    }

    public void setNotificationEventId(Long notificationEventId) {
        this.notificationEventId = notificationEventId;
    }

    /**
     * Filter the given list by SD Customer Notification and hide these events in the normal tab
     */
    public List<NotificationEvent> filterForIssueEventNotifications(List<NotificationEvent> allEvents) {
        // Copies the input so the caller's list is not changed, then removes the Service Desk
        // customer notifications through the iterator. Removing through the iterator avoids a
        // ConcurrentModificationException.
        final List<NotificationEvent> issueEventNofifications = new ArrayList<NotificationEvent>(allEvents);
        final Iterator<NotificationEvent> it = issueEventNofifications.iterator();
        while (it.hasNext()) {
            if (it.next().isServiceDeskCustomerNotification()) {
                it.remove();
            }
        }
        Collections.sort(issueEventNofifications,new NotificationEvent.EntityComparator());
        return issueEventNofifications;
    }

    /**
     * Show only SD Customer Notifications
     */
    public List<NotificationEvent> filterForCustomerNotifications(List<NotificationEvent> allEvents) {
        // The opposite of filterForIssueEventNotifications: it keeps only the Service Desk
        // customer notifications, so each event in the input lands in exactly one of the two
        // results.
        final List<NotificationEvent> customerNofifications = new ArrayList<NotificationEvent>(allEvents);
        final Iterator<NotificationEvent> it = customerNofifications.iterator();
        while (it.hasNext()) {
            if (!it.next().isServiceDeskCustomerNotification()) {
                it.remove();
            }
        }
        Collections.sort(customerNofifications,new NotificationEvent.EntityComparator());
        return customerNofifications;
    }

    public Long getSdEventTypeId() {
        return sdEventTypeId;
    }

    public void setSdEventTypeId(Long sdEventTypeId) {
        this.sdEventTypeId = sdEventTypeId;
    }

    public String getEventNotificationType() {
        return eventNotificationType;
    }

    public void setEventNotificationType(String eventNotificationType) {
        this.eventNotificationType = eventNotificationType;
    }
}
