/*
 * Renders the configuration101 tab page: execute always succeeds without doing any work,
 * getContentPage points at the matching Velocity template, and getActiveTabClass marks only the
 * tab named config101 as active.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;

public class Configuration101 extends TabSupport
{
    public Configuration101(DateTimeFormatterFactory dateTimeFormatterFactory) {
        super(null, dateTimeFormatterFactory, null);
    }

    @Override
    public String  execute() throws Exception
    {
        return success();
    }

    public String getContentPage() {
        return "/templates/emailissue/operation/config/configuration101.vm";
    }

    @Override
    public String getActiveTabClass(String tabName) {
        return "config101".equals(tabName) ? "active-tab" : "";
    }


}
