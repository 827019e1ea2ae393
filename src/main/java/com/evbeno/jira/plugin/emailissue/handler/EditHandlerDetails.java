/*
 * Subclass of the shared handler-details web action that passes its injected managers straight
 * through and reports the create-or-comment handler as selected.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.evbeno.jira.plugin.emailissue.handler.webwork.EditHandlerDetailsWebAction;

public class EditHandlerDetails extends EditHandlerDetailsWebAction {
    public EditHandlerDetails(final IssueTypeSchemeManager issueTypeSchemeManager, final ProjectManager projectManager, final PluginAccessor pluginAccessor, final UserManager userManager) {
        super(issueTypeSchemeManager, projectManager, pluginAccessor, userManager);
    }

    @Override
    public boolean isCreateOrCommentHandlerSelected() {
        // Always true, whatever configuration is submitted.
        return true;
    }
}
