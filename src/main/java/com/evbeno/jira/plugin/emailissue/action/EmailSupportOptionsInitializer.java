/*
 * Seeds form and configuration objects with defaults. The three-argument method fills an
 * EmailSupport from a user's saved option map when it has entries, and otherwise from the stored
 * Configuration. The one-argument method copies the properties-file defaults from
 * GlobalConfigHelper into a Configuration, turning EmailOptions booleans into 1/0 flags.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.evbeno.jira.plugin.emailissue.entity.Configuration;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class EmailSupportOptionsInitializer {

	/**
	 * A null or empty userSpecificOptions selects the global branch; globalProperties is read only
	 * there, so it may be null when a user map is supplied. Empty values never overwrite what
	 * emailSupport already holds, but options is set in both branches, to an empty string when the
	 * user map has no emailOptions entry.
	 */
	public static void initalizeEmailOptions(EmailSupport emailSupport, Map<String, String> userSpecificOptions, Configuration globalProperties) {

		if (userSpecificOptions == null || userSpecificOptions.isEmpty()) {

			// no user specific parameters provided
			EmailOptions emailOptions = new EmailOptions(globalProperties);
			emailSupport.setOptions(emailOptions.toString());

			if (StringUtils.isNotEmpty(globalProperties.getEmailIssueTo())) {
				emailSupport.setEmailIssueTo(globalProperties.getEmailIssueTo());
			}

			if (StringUtils.isNotEmpty(globalProperties.getEmailIssueCc())) {
				emailSupport.setEmailIssueCc(globalProperties.getEmailIssueCc());
			}

			if (StringUtils.isNotEmpty(globalProperties.getEmailIssueBcc())) {
				emailSupport.setEmailIssueBcc(globalProperties.getEmailIssueBcc());
			}	

			if (StringUtils.isNotEmpty(globalProperties.getRecipients())) {
				// Splits on commas without trimming, so "a, b" yields "a" and " b".
				emailSupport.setRecipients(globalProperties.getRecipients().split(","));
			}

			if (StringUtils.isNotEmpty(globalProperties.getCopyrecipients())) {
				emailSupport.setCopyrecipients(globalProperties.getCopyrecipients().split(","));
			}	

			if (StringUtils.isNotEmpty(globalProperties.getBlindcopyrecipients())) {
				emailSupport.setBlindcopyrecipients(globalProperties.getBlindcopyrecipients().split(","));
			}

		} else {

			// saved user specific parameters provided
			emailSupport.setOptions(userSpecificOptions.containsKey("emailOptions") ? userSpecificOptions.get("emailOptions") : "");

			String value = userSpecificOptions.get("emailIssueTo");
			if (StringUtils.isNotEmpty(value)) {
				emailSupport.setEmailIssueTo(value);
			}

			value = userSpecificOptions.get("emailIssueCc");
			if (StringUtils.isNotEmpty(value)) {
				emailSupport.setEmailIssueCc(value);
			}

			value = userSpecificOptions.get("emailIssueBcc");
			if (StringUtils.isNotEmpty(value)) {
				emailSupport.setEmailIssueBcc(value);
			}		

			value = userSpecificOptions.get("recipients");
			if (StringUtils.isNotEmpty(value)) {
				emailSupport.setRecipients(value.split(","));
			}
			
			value = userSpecificOptions.get("copyrecipients");
			if (StringUtils.isNotEmpty(value)) {
				emailSupport.setCopyrecipients(value.split(","));
			}	
			
			value = userSpecificOptions.get("blindcopyrecipients");
			if (StringUtils.isNotEmpty(value)) {
				emailSupport.setBlindcopyrecipients(value.split(","));
			}
		}
	}

	/**
	 * Does nothing when the properties file is missing or empty. Otherwise, keys absent from the
	 * file set the address and recipient fields to null, replacing whatever the configuration
	 * held.
	 */
	public static void initalizeEmailOptions(Configuration options) {
		
		Map<String, String> globalOptions = GlobalConfigHelper.loadGlobalParameters();
		
		if (globalOptions != null && !globalOptions.isEmpty()) {
			
			options.setEmailIssueTo(globalOptions.get("emailIssueTo"));
			options.setEmailIssueCc(globalOptions.get("emailIssueCc"));
			options.setEmailIssueBcc(globalOptions.get("emailIssueBcc"));
			options.setRecipients(globalOptions.get("recipients"));
			options.setCopyrecipients(globalOptions.get("copyrecipients"));
			options.setBlindcopyrecipients(globalOptions.get("blindcopyrecipients"));
			
			// Parsing through EmailOptions means a missing emailOptions entry still produces
			// defaults: every flag 0 and format html.
			EmailOptions emailOptions = new EmailOptions(globalOptions.containsKey("emailOptions")?globalOptions.get("emailOptions"):"");
			options.setAddComments(emailOptions.isAddComments() ? 1 : 0);
			options.setAddToWatchers(emailOptions.isAddToWatchers() ? 1 : 0);
			options.setBypassComment(emailOptions.isBypassComment() ? 1 : 0);
			options.setCommentVisibility(emailOptions.getCommentVisibility());
			options.setEmailFormat(emailOptions.getEmailFormat());
			// The event id is set only when the key is present; a present value that is not a
			// number throws NumberFormatException out of this method.
			options.setEventId(globalOptions.containsKey(GlobalConfigHelper.PARAM_SEND_EMAIL_EVENT_ID) ? Long.valueOf(Long.parseLong(globalOptions.get(GlobalConfigHelper.PARAM_SEND_EMAIL_EVENT_ID))) : null);
			options.setMailAsMe(emailOptions.isMailAsMe() ? 1 : 0);
			options.setReplyToMe(emailOptions.isReplyToMe() ? 1 : 0);
			options.setSuppressCommentEvent(emailOptions.isSuppressCommentEvent() ? 1 : 0);			
			
			// Gives 1 only when the key exists and its value is "true" in any case;
			// Boolean.valueOf treats anything else as false.
			options.setProjectUserRecipients(globalOptions.containsKey("restrict.recipients.to.jira.user") && Boolean.valueOf(globalOptions.get("restrict.recipients.to.jira.user")) ? 1 : 0);			
		}

	}

}
