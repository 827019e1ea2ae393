/*
 * Supplies the computed methods of a notification template: its events ordered by
 * NotificationEvent.EntityComparator, the first of those that matches an issue event, and the Jira
 * event types that none of its events covers yet.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class NotificationTemplateImpl {

    private NotificationTemplate delegate;
    private EventTypeManager eventTypeManager = ComponentAccessor.getEventTypeManager();

    public NotificationTemplateImpl(NotificationTemplate delegate) {
        this.delegate = delegate;
    }


    /**
     * Walks the events in sorted order and returns the first whose isIncludesIssueEvent is true,
     * so sort order decides which event wins when several match. Returns null when none match, or
     * when an IllegalArgumentException escapes the matching.
     */
    public NotificationEvent getNotificationForEventType(IssueEvent issueEvent) {
        NotificationEvent result = null;
        try {
            for (NotificationEvent event : getEventsSorted()) {
                if (event.isIncludesIssueEvent(issueEvent)) {
                    result = event;
                    break;
                }
            }
        } catch(IllegalArgumentException e) {
            return null;
        }
        return result;
    }

    public boolean hasNotificationForEvent(IssueEvent issueEvent) {
        NotificationEvent result = getNotificationForEventType(issueEvent);
        return result != null;
    }

    /**
     * Returns a sorted copy and never null; a null or empty event array gives an empty list.
     */
    public List<NotificationEvent> getEventsSorted(){
        List<NotificationEvent> result = new ArrayList<NotificationEvent>();
        NotificationEvent[] events = delegate.getEvents();
        if(events != null && events.length > 0){
            result.addAll(Arrays.asList(events));
            Collections.sort(result, new NotificationEvent.EntityComparator());
        }
        return result;
    }

    /**
     * Starts from every Jira event type and removes those whose ids any of the template's events
     * already covers. The default event type is inserted first unless id 0 is among the covered
     * ids. With a null delegate, all Jira types are returned and the default type is not added.
     */
    public List<EventType> getUnassignedEventTypes() {
        ArrayList<EventType> types = new ArrayList<EventType>(eventTypeManager.getEventTypes());
        if (delegate != null) {
            NotificationEvent[] definedEvents = delegate.getEvents();
            HashSet<Long> definedEventTypeIds = new HashSet<Long>();
            for (NotificationEvent ne : definedEvents) {
                for (EventType eventType: ne.getEventTypes()) {
                    definedEventTypeIds.add(eventType.getId());
                }
            }
            for (Iterator<EventType> it = types.iterator(); it.hasNext();) {
                if (definedEventTypeIds.contains(it.next().getId())) {
                    it.remove();
                }
            }
            if (!definedEventTypeIds.contains(0l)) {
                types.add(0, NotificationEvent.DEFAULT_EVENT_TYPE);
            }
        }
        return types;
    }

}
