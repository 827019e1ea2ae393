/*
 * Shows the getting-started tab page. When the redirect flag is set, it sends the browser to an
 * external wiki page instead; doAfterUpdate only sets a flag the template can read.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;

public class GettingStarted extends TabSupport {

    private boolean redirect;
    private boolean afterUpdate;

    public GettingStarted(DateTimeFormatterFactory dateTimeFormatterFactory) {
        // This action passes null for the authorizer and configuration manager, so it relies on
        // neither.
        super(null, dateTimeFormatterFactory, null);
    }

    @Override
    public String execute() throws Exception {
        return redirect ? getRedirect("https://wiki.vendor.example/wiki/x/SIDwAw", true) : success();
    }

    public String doAfterUpdate() {
        afterUpdate = true;
        return "success";
    }

    public String getContentPage() {
        return "/templates/emailissue/operation/config/" + "gettingStarted" + ".vm";
    }


    @Override
    public String getActiveTabClass(String tabName) {
        return "gettingStartedTab".equals(tabName) ? "active-tab" : "";
    }

    public boolean isAfterUpdate() {
        return afterUpdate;
    }

    public void setAfterUpdate(boolean afterUpdate) {
        this.afterUpdate = afterUpdate;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }
}
