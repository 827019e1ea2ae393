/*
 * Backs the admin tab that manages notification templates: it lists them sorted, copies one,
 * creates one and deletes one. doAdd and doDelete read the name, description, rule-processor and
 * id values that the setters supply. Creating a template redirects to the event binding page for
 * the new template's ID. Deleting is refused with an error message while any context still refers
 * to the template.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplate;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.RuleProcessorType;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class Notifications extends TabSupport {
	private Logger logger = Logger.getLogger(getClass());

    private NotificationTemplateDao notificationTemplateDao;
	private ContextDao contextDao;
    private String notificationName;
    private String notificationDescription;
    /**
     * A primitive long, so 0 means no template selected, and doCopy and doDelete then do nothing.
     */
    private long notificationId;
    /**
     * Holds the name of a RuleProcessorType constant; doAdd resolves it by exact enum name.
     */
    private String ruleProcessorType;

    public Notifications(
        Authorizer authorizer,
        DateTimeFormatterFactory dateTimeFormatterFactory,
        NotificationTemplateDao notificationTemplateDao,
        ContextDao contextDao,
        ConfigurationManager configurationManager
    ) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
        this.notificationTemplateDao = notificationTemplateDao;
        this.contextDao = contextDao;
    }

    public List<NotificationTemplate> getNotifications() {
        ArrayList<NotificationTemplate> notificationTemplates = new ArrayList<NotificationTemplate>(
                Arrays.asList(notificationTemplateDao.findAll()));
        Collections.sort(notificationTemplates, new NotificationTemplate.EntityComparator());
        return notificationTemplates;
    }

    public String getContentPage() {
        // isBeforeJira6 chooses between the legacy page and the Jira 6 page.
        return isBeforeJira6()
            ? "/templates/emailissue/operation/config/notifications.vm"
            : "/templates/emailissue/operation/config/notifications6.vm";
    }

    @Override
    public String getActiveTabClass(String tabName) {
        return "notificationsTab".equals(tabName) ? "active-tab" : "";
    }

    public String getNotificationName() {
        return notificationName;
    }

    public void setNotificationName(String notificationName) {
        this.notificationName = notificationName;
    }

    public String getNotificationDescription() {
        return notificationDescription;
    }

    public void setNotificationDescription(String notificationDescription) {
        this.notificationDescription = notificationDescription;
    }

    /**
     * Clones the selected template if it exists. It always redirects back to the template list,
     * even when the id is 0 or unknown.
     */
    public String doCopy() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        if (notificationId != 0) {
            NotificationTemplate notification =
                notificationTemplateDao.getById(notificationId);
            if (notification != null) {
                notificationTemplateDao.clone(notification);
            }
        }
        return getRedirect("/secure/admin/jeti/jetiNotifications.jspa");
    }

    public String doAdd() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        // A null name skips creation and returns success. An empty name still creates a template.
        if (notificationName != null) {
            // Guava's getIfPresent returns an absent Optional for a name with no matching
            // constant, so or() falls back to PROCESS_FIRST_MATCHING. For example,
            // "PROCESS_FIRST_MATCHING" resolves directly, while "foo" also ends up as
            // PROCESS_FIRST_MATCHING.
            Optional<RuleProcessorType> ruleProcessorType = Enums.getIfPresent(RuleProcessorType.class, getRuleProcessorType());
            NotificationTemplate template =
                this.notificationTemplateDao.create(
                    notificationName,
                    notificationDescription,
                    ruleProcessorType.or(RuleProcessorType.PROCESS_FIRST_MATCHING));
            // Goes straight to the event binding page for the new template, so the admin can add
            // its events next.
            return getRedirect(
                "/secure/admin/jeti/jetiNotificationEvents.jspa?notificationTemplateId="+template.getID());
        }
        return success();
    }

    public String doDelete() {
        if (!hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
            return error();
        }
        if (notificationId != 0) {
            //check that not deleting a notification that is being used by any contexts
            Context[] hits =
                contextDao.filter(
                    "NOTIFICATION_ID = ?",
                    notificationId);

            // A null or empty result means no context refers to the template. Otherwise only the
            // error message is added and the template is kept.
            if (hits != null && hits.length > 0) {
                addErrorMessage(
                    "There are contexts using this notification template, therefore the it cannot be deleted.");
            } else {
                NotificationTemplate notificationTemplate =
                    notificationTemplateDao.getById(notificationId);

                if (notificationTemplate != null) {
                    this.notificationTemplateDao.delete(notificationTemplate);
                }
            }
        }
        // Returns success both when the template was deleted and when it was blocked. The blocked
        // case can be told apart only by the added error message.
        return success();
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public String getRuleProcessorType() { return ruleProcessorType; }

    public void setRuleProcessorType(String ruleProcessorType) { this.ruleProcessorType = ruleProcessorType; }

}
