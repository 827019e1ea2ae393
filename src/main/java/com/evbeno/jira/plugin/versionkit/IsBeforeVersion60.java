/*
 * Web condition that displays its fragment only when the running version is below 6.0, read
 * through an AppVersionManagerImpl built when the condition is instantiated; an unparseable
 * version hides it.
 */
package com.evbeno.jira.plugin.versionkit;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class IsBeforeVersion60 extends AbstractWebCondition {

    private AppVersionManager appVersionManager = new AppVersionManagerImpl();

    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        return appVersionManager.isBeforeJira6();
    }
}
