/*
 * Creates and replaces the recipient rows of a notification event inside ActiveObjects
 * transactions. replaceRecipients is the bulk path: it clears an event's rows and writes them
 * again. Manually typed addresses are encoded as 'type:text' keys, so that NotificationEventImpl
 * can tell them apart from predefined recipient keys.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class NotificationRecipientDao extends GenericDao<NotificationRecipient> {

    public NotificationRecipientDao(ActiveObjects ao) {
        super(ao);
    }

    /**
     * Stores the key exactly as given, so a caller adding manual addresses must add the 'type:'
     * prefix itself.
     */
    public NotificationRecipient create(final String type, final String key, final NotificationEvent notificationEvent) {
        return ao.executeInTransaction( new TransactionCallback<NotificationRecipient>() {
            @Override
            public NotificationRecipient doInTransaction() {
                NotificationRecipient recipient = ao.create(NotificationRecipient.class);
                recipient.setRecipientType(type);
                recipient.setRecipientKey(key);
                recipient.setNotificationEvent(notificationEvent);
                recipient.save();
                return recipient;
            }
        });
    }

    /**
     * Tells the inherited GenericDao which entity class it works on.
     */
    @Override
    protected Class<NotificationRecipient> getPersistentClass() {
        return NotificationRecipient.class;
    }

    /**
     * Each manual string becomes one prefixed row and each collection element becomes one row of
     * that type, written in the order to, cc, bcc. E.g. to "abc" with keys ["k1","k2"] gives rows
     * "to:abc", "k1" and "k2". Null or empty strings and null or empty collections add nothing, so
     * all-empty input leaves the event with no recipients. Repeated keys give repeated rows.
     */
    public void replaceRecipients(final NotificationEvent event, final String to, final String cc, final String bcc,
                                  final Collection<String> recipientKeys, final Collection<String> copyrecipientKeys, final Collection<String> blindcopyrecipientKeys) {
        ao.executeInTransaction(new TransactionCallback<NotificationEvent>() {
            @Override
            public NotificationEvent doInTransaction() {
                // The old rows are removed first, in the same transaction as the inserts, which
                // makes this a replacement of the recipient list instead of an append to it.
                delete("NOTIFICATION_EVENT_ID = ?", event.getID());
                if (StringUtils.isNotEmpty(to)) {
                    NotificationRecipient recipient = ao.create(NotificationRecipient.class);
                    recipient.setRecipientType(NotificationRecipient.TYPE_TO);
                    // recipientNames and getManualRecipients look for this prefix; without it, the
                    // text would be resolved as a predefined recipient key.
                    recipient.setRecipientKey( NotificationRecipient.TYPE_TO+":"+to );//user-defined
                    recipient.setNotificationEvent(event);
                    recipient.save();
                }
                if (recipientKeys != null && !recipientKeys.isEmpty()) {
                    for (String r : recipientKeys) {
                        NotificationRecipient recipient = ao.create(NotificationRecipient.class);
                        recipient.setRecipientType(NotificationRecipient.TYPE_TO);
                        recipient.setRecipientKey(r); //predefined
                        recipient.setNotificationEvent(event);
                        recipient.save();
                    }
                }

                if (StringUtils.isNotEmpty(cc)) {
                    NotificationRecipient recipient = ao.create(NotificationRecipient.class);
                    recipient.setRecipientType(NotificationRecipient.TYPE_CC);
                    recipient.setRecipientKey( NotificationRecipient.TYPE_CC+":"+cc );
                    recipient.setNotificationEvent(event);
                    recipient.save();
                }
                if (copyrecipientKeys != null && !copyrecipientKeys.isEmpty()) {
                    for (String r : copyrecipientKeys) {
                        NotificationRecipient recipient = ao.create(NotificationRecipient.class);
                        recipient.setRecipientType(NotificationRecipient.TYPE_CC);
                        recipient.setRecipientKey(r);
                        recipient.setNotificationEvent(event);
                        recipient.save();
                    }
                }

                if (StringUtils.isNotEmpty(bcc)) {
                    NotificationRecipient recipient = ao.create(NotificationRecipient.class);
                    recipient.setRecipientType(NotificationRecipient.TYPE_BCC);
                    recipient.setRecipientKey( NotificationRecipient.TYPE_BCC+":"+bcc );
                    recipient.setNotificationEvent(event);
                    recipient.save();
                }
                if (blindcopyrecipientKeys != null && !blindcopyrecipientKeys.isEmpty()) {
                    for (String r : blindcopyrecipientKeys) {
                        NotificationRecipient recipient = ao.create(NotificationRecipient.class);
                        recipient.setRecipientType(NotificationRecipient.TYPE_BCC);
                        recipient.setRecipientKey(r);
                        recipient.setNotificationEvent(event);
                        recipient.save();
                    }
                }
                return event;
            }
        });
    }

}
