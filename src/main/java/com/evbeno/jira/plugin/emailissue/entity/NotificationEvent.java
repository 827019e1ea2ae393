package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.events.ServiceDeskEvent;
import com.evbeno.jira.plugin.emailissue.util.ComparatorUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.StringLength;

/**
 * One rule of a notification template: which events it answers, which issues pass its filters,
 * and the e-mail it sends to its recipients. The @Ignore methods are answered by
 * NotificationEventImpl.
 */
@Preload
@Implementation(NotificationEventImpl.class)
public interface NotificationEvent extends Entity {

    /**
     * Id 0: the rule used for events that no other rule of the template names.
     */
    public static final EventType DEFAULT_EVENT_TYPE = new EventType(0L, "Default", "Any event that no other rule names", 0L);

    public NotificationTemplate getNotificationTemplate();
    public void setNotificationTemplate(NotificationTemplate notificationTemplate);

    /**
     * Null when the rule has no e-mail template of its own.
     */
    public Template getTemplate();
    public void setTemplate(Template template);

    /**
     * The single event type id of older rules; read only while getEventTypeIds is blank.
     */
    public Long getEventTypeId();
    public void setEventTypeId(Long eventTypeId);

    /**
     * Comma-separated event type ids, for example "1,5".
     */
    @StringLength(StringLength.UNLIMITED)
    public String getEventTypeIds();
    public void setEventTypeIds(String eventTypeIds);

    /**
     * Null counts as enabled.
     */
    public Boolean getDisabled();
    public void setDisabled(Boolean disabled);

    public Integer getSequenceNumber();
    public void setSequenceNumber(Integer sequenceNumber);

    @StringLength(StringLength.UNLIMITED)
    public String getEmailSubject();
    public void setEmailSubject(String emailSubject);

    @StringLength(StringLength.UNLIMITED)
    public String getEmailBody();
    public void setEmailBody(String emailBody);

    /**
     * The EmailOptions string form.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getEmailOptions();
    public void setEmailOptions(String emailOptions);

    /**
     * An AddAttachmentType name.
     */
    public String getAddAttachmentsType();
    public void setAddAttachmentsType(String addAttachmentsType);

    @StringLength(StringLength.UNLIMITED)
    public String getJQLFilter();
    public void setJQLFilter(String jqlFilter);

    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);

    /**
     * Comma-separated field ids; with a changelog, the event must change one of them.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getChangelogFilter();
    public void setChangelogFilter(String changelogFilter);

    /**
     * True for a Service Desk customer notification, whose event type ids are ServiceDeskEvent
     * ids. Null counts as false.
     */
    public Boolean isCustomerNotification();
    public void setCustomerNotification(Boolean customerNotification);

    @OneToMany
    public NotificationRecipient[] getRecipients();

    @Ignore
    public List<String> getRecipientNames();

    @Ignore
    public List<String> getCopyRecipientNames();

    @Ignore
    public List<String> getBlindCopyRecipientNames();

    @Ignore
    public EmailOptions getEmailOptionsObject();

    @Ignore
    public boolean isIncludesEventType(Long eventTypeId);

    @Ignore
    public boolean isIncludesIssueEvent(IssueEvent issueEvent);

    @Ignore
    public Set<String> getChangelogFilterNames();

    @Ignore
    public Set<EventType> getEventTypes();

    @Ignore
    public Set<ServiceDeskEvent> getServiceDeskEventTypes();

    @Ignore
    public String getEventTypeNames();

    @Ignore
    public boolean isServiceDeskCustomerNotification();

    /**
     * Non-null rules sort before null ones, then by sequence number (a missing one counts as 1),
     * then by id so that rules with the same number keep a fixed order.
     */
    public static class EntityComparator implements Comparator<NotificationEvent> {

        @Override
        public int compare(NotificationEvent o1, NotificationEvent o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 != null && o2 == null) {
                return -1;
            } else if (o1 == null && o2 != null) {
                return 1;
            }
            int c = ComparatorUtils.compareNullHigh(o1.getSequenceNumber(), o2.getSequenceNumber());
            if (c == 0) {
                c = ComparatorUtils.compareNullHigh(o1.getID(), o2.getID());
            }
            return c;
        }
    }
}
