/*
 * Decides whether the bulk email operation appears. The authorizer's check must pass first, and
 * only then is the global configuration's disable-bulk value read, so a failed check never touches
 * the configuration.
 */
package com.evbeno.jira.plugin.emailissue.operation;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Defines if 'Bulk Email Issues' should be visible
 */
public class BulkEmailIssueCondition extends AbstractWebCondition {
    private static transient Logger logger = Logger.getLogger(EmailIssueCondition.class.getName());
    private Authorizer authorizer;
    private ConfigurationManager configurationManager;
    
    public BulkEmailIssueCondition(Authorizer authorizer, ConfigurationManager configurationManager) {
        this.authorizer = authorizer;
        this.configurationManager = configurationManager;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
        logger.info("shouldDisplay called");
    	
    	// A failed authorizer check hides the operation at once, before any configuration lookup.
    	if (!authorizer.authorize().isValid()) {
            return false;
        }

    	Configuration globalConfiguration = configurationManager.getGlobalConfiguration();
        // Only the value 1 hides the operation; 0 or any other number, such as 2, leaves it
        // visible.
        int disableExport = globalConfiguration.getDisableBulk();
        
        return disableExport != 1;
    }

    @Override
    public void init(Map params) throws PluginParseException {
        super.init(params);
    }
}
