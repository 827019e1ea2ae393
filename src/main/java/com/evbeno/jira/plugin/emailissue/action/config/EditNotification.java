/*
 * Loads, saves and enables or disables a notification template through the DAO for the admin
 * screens. The id, name, description and processor-type fields are bound from the request, read by
 * the view after doEdit, and written back by doSave, while doToggle only flips the disabled flag.
 * Every action first checks the global ADMINISTER permission and returns error() without touching
 * the DAO when that fails. Save and toggle redirect to the notifications list even when nothing
 * was changed.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplate;
import com.evbeno.jira.plugin.emailissue.entity.NotificationTemplateDao;
import com.evbeno.jira.plugin.emailissue.entity.RuleProcessorType;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EditNotification extends TabSupport {

	private Logger logger = Logger.getLogger(this.getClass());
	private NotificationTemplateDao notificationTemplateDao;
	private String notificationName;
	private String notificationDescription;
	/**
	 * Holds the RuleProcessorType constant name as text, so the form can post it back and doSave
	 * can turn it into the enum.
	 */
	private String ruleProcessorType;
	
	
	/**
	 * Null or 0 means no template is chosen; any other value, negative ones included, is looked
	 * up.
	 */
	private Long notificationId;
	
    public EditNotification(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, ConfigurationManager configurationManager, NotificationTemplateDao notificationTemplateDao) {
		super(authorizer, dateTimeFormatterFactory, configurationManager);
		this.notificationTemplateDao = notificationTemplateDao;
	}

	/**
	 * Fills the bound fields from the stored template so the edit form shows its current values. A
	 * missing or unknown id still returns success(), with the fields left as bound from the
	 * request.
	 */
	public String doEdit() throws Exception {
    	if (hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
    		if (this.notificationId != null && this.notificationId != 0L) {
    			NotificationTemplate notificationTemplate = notificationTemplateDao.getById(this.notificationId);
    			if(notificationTemplate != null) {
    				setNotificationName(notificationTemplate.getName());
					setNotificationDescription(notificationTemplate.getDescription());
                    // A template stored with no processor type is shown as PROCESS_FIRST_MATCHING,
                    // the same default doSave applies.
                    setRuleProcessorType(
                            notificationTemplate.getRuleProcessorType() == null ? RuleProcessorType.PROCESS_FIRST_MATCHING.name() : notificationTemplate.getRuleProcessorType().name());
    			}
    		}
    		return success();
    	} else {
    		return error();
    	}
    }
    
    public String doSave() throws Exception {
    	if (hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
    		if (this.notificationId != null && this.notificationId != 0L) {
				NotificationTemplate notificationTemplate = notificationTemplateDao.getById(this.notificationId);
    			// A blank name (null, empty or whitespace only) skips the update entirely, so no
    			// field is saved, yet the redirect below still happens.
    			if (notificationTemplate != null && StringUtils.isNotBlank(this.notificationName)) {
					notificationTemplate.setName(this.notificationName);
					notificationTemplate.setDescription(this.notificationDescription);
					// An unrecognised name such as "foo" gives an absent Optional, which is stored
					// as PROCESS_FIRST_MATCHING.
					Optional<RuleProcessorType> processorType = com.google.common.base.Enums.getIfPresent(RuleProcessorType.class, getRuleProcessorType());
                    notificationTemplate.setRuleProcessorType(processorType.or(RuleProcessorType.PROCESS_FIRST_MATCHING));
                    notificationTemplateDao.update(notificationTemplate);
				}
			}
			return getRedirect("/secure/admin/jeti/jetiNotifications.jspa");
    	} else {
    		return error();
    	}
    }
    
	public String doToggle() throws Exception {
		if (hasGlobalPermission(GlobalPermissionKey.ADMINISTER)) {
			if (this.notificationId != null && this.notificationId != 0L) {
	    			NotificationTemplate notificationTemplate = notificationTemplateDao.getById(this.notificationId);
	    			
	    			if(notificationTemplate != null) {
	    				// A null disabled flag counts as enabled, so toggling it stores true; true
	    				// becomes false and false becomes true.
	    				if (Boolean.TRUE.equals(notificationTemplate.getDisabled())) {
	    					notificationTemplate.setDisabled(false);
	    				} else {
	    					notificationTemplate.setDisabled(true);
	    				}
				notificationTemplateDao.update(notificationTemplate);
	    			}
			}
			return getRedirect("/secure/admin/jeti/jetiNotifications.jspa");
		} else {
			return error();
		}
	}

	@Override
	public String getActiveTabClass(String tabName) {
		return "notificationsTab".equals(tabName) ? "active-tab" : "";
	}

	public String getContentPage() {
		// Picks the older view when isBeforeJira6() is true, otherwise the one suffixed with 6.
		return isBeforeJira6() ? "/templates/emailissue/operation/config/edit-notification.vm" : "/templates/emailissue/operation/config/edit-notification6.vm";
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

	public Long getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(Long notificationId) {
		this.notificationId = notificationId;
	}

	public String getRuleProcessorType() {
		return ruleProcessorType;
	}

	public void setRuleProcessorType(String ruleProcessorType) {
		this.ruleProcessorType = ruleProcessorType;
	}
}
