/*
 * Shows the license tab and saves the inherited jetiAuthPolicy through the authorizer, then
 * redisplays the page.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

public class License extends TabSupport {

    public License(Authorizer authorizer, DateTimeFormatterFactory dateTimeFormatterFactory, ConfigurationManager configurationManager) {
        super(authorizer, dateTimeFormatterFactory, configurationManager);
    }

    public String getContentPage() {
        return "/templates/emailissue/operation/config/" + "license" + ".vm";
    }

    @Override
    public String getActiveTabClass(String tabName) {
        return "licenseTab".equals(tabName)? "active-tab" : "";
    }

    public String doSave() {
        authorizer.save(jetiAuthPolicy);
        return success();
    }

    /**
     * Overrides the inherited license check to always pass, so this tab stays reachable whatever
     * the check in the base class would decide.
     */
    @Override
    protected boolean checkLicense() {
        return true;
    }
}
