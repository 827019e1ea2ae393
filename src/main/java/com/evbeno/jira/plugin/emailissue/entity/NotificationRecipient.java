/*
 * Persisted recipient row, stored in table NotificationRecip, linking one address entry to its
 * notification event.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Ignore;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("NotificationRecip")
public interface NotificationRecipient extends Entity {

    public static final String TYPE_TO = "to";
    public static final String TYPE_CC = "cc";
    public static final String TYPE_BCC = "bcc";

    /**
     * The DAO writes TYPE_TO, TYPE_CC or TYPE_BCC here, and the same string prefixes that row's
     * manual keys.
     */
    public String getRecipientType();
    public void setRecipientType(String recipientType);

    /**
     * Predefined recipient key, or &lt;type&gt;:&lt;addresses&gt; for user-defined addresses
     */
    @StringLength(StringLength.UNLIMITED)
    public String getRecipientKey();
    public void setRecipientKey(String recipientKey);

    public NotificationEvent getNotificationEvent();
    public void setNotificationEvent(NotificationEvent notificationEvent);

    @Ignore
    public String getRecipientName();
}
