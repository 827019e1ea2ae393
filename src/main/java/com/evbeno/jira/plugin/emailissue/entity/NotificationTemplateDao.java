/*
 * Data access for notification templates, covering creation, deletion together with their events,
 * and copying a template with all its events, each inside an ActiveObjects transaction. Work on
 * events is handed to NotificationEventDao.
 */
package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

public class NotificationTemplateDao extends GenericDao<NotificationTemplate> {

    private NotificationEventDao notificationEventDao;
    private final NotificationRecipientDao notificationRecipientDao;


    public NotificationTemplateDao(ActiveObjects ao, NotificationEventDao notificationEventDao,
                                   NotificationRecipientDao notificationRecipientDao) {
        super(ao);
        this.notificationEventDao = notificationEventDao;
        this.notificationRecipientDao = notificationRecipientDao;
    }

    public NotificationTemplate create(final String name, final String description, final RuleProcessorType ruleProcessorType) {
        return ao.executeInTransaction(new TransactionCallback<NotificationTemplate>() {
            @Override
            public NotificationTemplate doInTransaction() {
                NotificationTemplate template = ao.create(NotificationTemplate.class);
                template.setName(name);
                template.setDescription(description);
                template.setRuleProcessorType(ruleProcessorType);
                template.save();
                return template;
            }
        });
    }

    /**
     * Each event is deleted through NotificationEventDao before the template row, so no event row
     * is left pointing at a removed template. All of it runs in one transaction.
     */
    @Override
    public void delete(final NotificationTemplate entity) {
        ao.executeInTransaction(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                NotificationEvent[] events = entity.getEvents();
                for (NotificationEvent e : events) {
                    notificationEventDao.delete(e);
                }
                ao.delete(entity);
                return null;
            }
        });
    }

    @Override
    protected Class<NotificationTemplate> getPersistentClass() {
        return NotificationTemplate.class;
    }

    /**
     * The copy is named 'Copy of ' plus the source name, so 'Alerts' becomes 'Copy of Alerts'. It
     * keeps the description and rule processor type, but create does not set the disabled flag.
     * Each source event is then cloned onto the new template by NotificationEventDao.clone, inside
     * the same outer transaction.
     */
    public NotificationTemplate clone(final NotificationTemplate notification) {
        return ao.executeInTransaction(new TransactionCallback<NotificationTemplate>() {
            @Override
            public NotificationTemplate doInTransaction() {
                NotificationTemplate clone = create("Copy of " + notification.getName()
                        , notification.getDescription(), notification.getRuleProcessorType());
                clone.save();
                for (NotificationEvent ne : notification.getEvents()) {
                    notificationEventDao.clone(clone, ne);
                }
                return clone;
            }
        });
    }
}
