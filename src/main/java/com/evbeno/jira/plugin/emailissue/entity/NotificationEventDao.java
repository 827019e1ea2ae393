package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.Query;

public class NotificationEventDao extends GenericDao<NotificationEvent> {

    public NotificationEventDao(ActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<NotificationEvent> getPersistentClass() {
        return NotificationEvent.class;
    }

    /**
     * Adds a rule for one event type to the notification template. The rule starts enabled, with
     * no recipients, options or filters; template and description may be null.
     */
    public NotificationEvent create(final NotificationTemplate notificationTemplate, final Long eventTypeId,
                                    final Template template, final boolean customerNotification, final String description) {
        return ao.executeInTransaction(new TransactionCallback<NotificationEvent>() {
            @Override
            public NotificationEvent doInTransaction() {
                NotificationEvent event = ao.create(NotificationEvent.class);
                event.setNotificationTemplate(notificationTemplate);
                event.setEventTypeId(eventTypeId);
                event.setTemplate(template);
                event.setCustomerNotification(customerNotification);
                event.setDescription(description);
                event.save();
                return event;
            }
        });
    }

    /**
     * Copies the rule, recipients included, within its own notification template.
     */
    public NotificationEvent clone(final NotificationEvent event) {
        return clone(event.getNotificationTemplate(), event);
    }

    /**
     * Copies the rule with all its values and recipients onto the given notification template.
     * Runs in one transaction, so a failure leaves no partial copy.
     */
    public NotificationEvent clone(final NotificationTemplate notificationTemplate, final NotificationEvent event) {
        return ao.executeInTransaction(new TransactionCallback<NotificationEvent>() {
            @Override
            public NotificationEvent doInTransaction() {
                NotificationEvent copy = ao.create(NotificationEvent.class);
                copy.setNotificationTemplate(notificationTemplate);
                copy.setTemplate(event.getTemplate());
                copy.setEventTypeId(event.getEventTypeId());
                copy.setEventTypeIds(event.getEventTypeIds());
                copy.setDisabled(event.getDisabled());
                copy.setSequenceNumber(event.getSequenceNumber());
                copy.setEmailSubject(event.getEmailSubject());
                copy.setEmailBody(event.getEmailBody());
                copy.setEmailOptions(event.getEmailOptions());
                copy.setAddAttachmentsType(event.getAddAttachmentsType());
                copy.setJQLFilter(event.getJQLFilter());
                copy.setDescription(event.getDescription());
                copy.setChangelogFilter(event.getChangelogFilter());
                copy.setCustomerNotification(event.isCustomerNotification());
                copy.save();

                for (NotificationRecipient r : findRecipients(event)) {
                    NotificationRecipient recipient = ao.create(NotificationRecipient.class);
                    recipient.setRecipientType(r.getRecipientType());
                    recipient.setRecipientKey(r.getRecipientKey());
                    recipient.setNotificationEvent(copy);
                    recipient.save();
                }
                return copy;
            }
        });
    }

    /**
     * The recipient rows of the event, read from the table rather than through getRecipients, so
     * rows added or removed through other entity objects are seen.
     */
    private NotificationRecipient[] findRecipients(final NotificationEvent event) {
        return ao.find(NotificationRecipient.class, Query.select().where("NOTIFICATION_EVENT_ID = ?", event.getID()));
    }

    /**
     * The recipients point at the rule, so they are deleted first, in the same transaction.
     */
    @Override
    public void delete(final NotificationEvent entity) {
        if (entity != null) {
            ao.executeInTransaction(new TransactionCallback<Object>() {
                @Override
                public Object doInTransaction() {
                    NotificationRecipient[] recipients = findRecipients(entity);
                    if (recipients != null && recipients.length > 0) {
                        ao.delete(recipients);
                    }
                    ao.delete(entity);
                    return null;
                }
            });
        }
    }
}
