/*
 * Lists the service desk notification types, each with an id, display name, description, email
 * template theme and the set of Jira event type ids it covers. A static set gathers the covered
 * ids of all constants, so isValidForServiceDesk answers with one lookup. Lookups by id or by
 * issue event scan values() in declaration order and return the first match or null.
 */
package com.evbeno.jira.plugin.emailissue.events;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.google.common.collect.Sets;
import com.evbeno.jira.plugin.emailissue.entity.DefaultTemplate;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.template.EmailTemplateTheme;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public enum ServiceDeskEvent {

    REQUEST_CREATED(100L, "Request Created", "Service Desk Request Created", EmailTemplateTheme.SD_REQUEST_CREATED, Sets.newHashSet(EventType.ISSUE_CREATED_ID)),
    REQUEST_UPDATED(101L, "Request Updated", "Service Desk Request Updated", EmailTemplateTheme.SD_REQUEST_UPDATED, Sets.newHashSet(EventType.ISSUE_UPDATED_ID)),
    REQUEST_RESOLVED(102L, "Request Resolved", "Service Desk Request Resolved", EmailTemplateTheme.SD_REQUEST_RESOLVED, Sets.newHashSet(EventType.ISSUE_RESOLVED_ID)),
    REQUEST_REOPENED(103L, "Request Reopened", "Service Desk Request Reopened", EmailTemplateTheme.SD_REQUEST_REOPENED, Sets.newHashSet(EventType.ISSUE_REOPENED_ID)),
    /**
     * Covers both new and edited comments, so an edited public comment is treated like a newly
     * added one.
     */
    REQUEST_COMMENTED_ADDED(104L, "Public Comment Added", "Public Comment added to Service Desk Request", EmailTemplateTheme.SD_REQUEST_COMMENTED, Sets.newHashSet(EventType.ISSUE_COMMENTED_ID, EventType.ISSUE_COMMENT_EDITED_ID));

    private long id;
    private String name;
    private String description;
    private EmailTemplateTheme emailTemplateTheme;
    private Set<Long> issueEvents;

    private static Set<Long> allIssueEventsForServiceDesk = new HashSet<Long>();

    static {
        for (ServiceDeskEvent sde : ServiceDeskEvent.values()) {
            allIssueEventsForServiceDesk.addAll(sde.issueEvents);
        }
    }

    ServiceDeskEvent(long id, String name, String description, EmailTemplateTheme emailTemplateTheme, Set<Long> issueEvents) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.emailTemplateTheme = emailTemplateTheme;
        this.issueEvents = issueEvents;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a new EventType on each call from the constant's id, name and description.
     */
    public EventType toEventType() {
        return new EventType(getId(), getName(), getDescription(), 0L);
    }

    public EmailTemplateTheme getTemplateTheme() {
        return emailTemplateTheme;
    }

    public Template getDefaultTemplate() {
        return DefaultTemplate.fromTheme(getTemplateTheme());
    }

    public static List<EventType> toEventTypes() {
        List<EventType> eventTypes = new LinkedList<EventType>();

        for (ServiceDeskEvent sde : ServiceDeskEvent.values()) {
            eventTypes.add(sde.toEventType());
        }

        return eventTypes;
    }

    public static List<EmailTemplateTheme> getTemplateThemes() {
        List<EmailTemplateTheme> themes = new LinkedList<EmailTemplateTheme>();

        for (ServiceDeskEvent sde : ServiceDeskEvent.values()) {
            themes.add(sde.getTemplateTheme());
        }

        return themes;
    }

    public static ServiceDeskEvent byId(long id) {

        for (ServiceDeskEvent sde : ServiceDeskEvent.values()) {
            if (sde.getId() == id) {
                return sde;
            }
        }

        return null;
    }

    /**
     * Same as byId, but returns defaultValue instead of null for an unknown id.
     */
    public static ServiceDeskEvent byIdOr(long id, ServiceDeskEvent defaultValue) {
        ServiceDeskEvent e = byId(id);
        return e == null ? defaultValue : e;
    }

    /**
     * Returns the first constant whose set holds the event's type id; for example,
     * ISSUE_COMMENT_EDITED_ID gives REQUEST_COMMENTED_ADDED.
     */
    public static ServiceDeskEvent byIssueEvent(IssueEvent issueEvent) {

        for (ServiceDeskEvent sde : ServiceDeskEvent.values()) {
            if (sde.issueEvents.contains(issueEvent.getEventTypeId())) {
                return sde;
            }
        }

        return null;
    }

    public boolean isIncludesEvent(Long eventTypeId) {
        return this.issueEvents.contains(eventTypeId);
    }

    /**
     * Null-safe: a null event is not valid, and otherwise its type id must be covered by some
     * constant.
     */
    public static boolean isValidForServiceDesk(IssueEvent issueEvent) {
        return issueEvent != null && allIssueEventsForServiceDesk.contains(issueEvent.getEventTypeId());
    }
}
