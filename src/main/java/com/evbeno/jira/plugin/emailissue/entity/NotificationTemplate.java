/*
 * ActiveObjects entity for a notification template, stored in NotificationTempl, that owns its
 * notification events through a one-to-many link. Because of @Implementation, the @Ignore methods
 * are not columns; they are served by NotificationTemplateImpl, which works on the events.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;
import java.util.List;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("NotificationTempl")
@Implementation(NotificationTemplateImpl.class)
public interface NotificationTemplate extends Entity {

    public String getName();
    public void setName(String name);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);


    public RuleProcessorType getRuleProcessorType();
    public void setRuleProcessorType(RuleProcessorType ruleProcessorType);

    /**
     * Loaded from the NotificationEvent rows that reference this template. There is no setter
     * here, so events are attached from their own side.
     */
    @OneToMany
    public NotificationEvent[] getEvents();

    public Boolean getDisabled();
    public void setDisabled(Boolean disabled);

    @Ignore
    public List<EventType> getUnassignedEventTypes();

    @Ignore
    public NotificationEvent getNotificationForEventType(IssueEvent issueEvent);

    @Ignore
    public List<NotificationEvent> getEventsSorted();

    @Ignore
    public boolean hasNotificationForEvent(IssueEvent issueEvent);

    /**
     * Orders non-null templates before null ones, then compares names through
     * ComparatorUtils.compareNullHigh.
     */
    public static class EntityComparator implements Comparator<NotificationTemplate> {

        @Override
        public int compare(NotificationTemplate o1, NotificationTemplate o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 != null && o2 == null) {
                return -1;
            } else if (o1 == null && o2 != null) {
                return 1;
            } else {
                return ComparatorUtils.compareNullHigh(o1.getName(), o2.getName());
            }
        }
    }
}
