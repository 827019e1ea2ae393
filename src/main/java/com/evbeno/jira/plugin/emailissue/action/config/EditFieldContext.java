/*
 * Reuses all loading, saving and option lists of FieldContexts with the same dependencies, and
 * only swaps in the edit-field-context Velocity template as the page body.
 */
package com.evbeno.jira.plugin.emailissue.action.config;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.project.ProjectManager;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.FieldContextDao;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

public class EditFieldContext extends FieldContexts {

    public EditFieldContext(Authorizer authorizer,
                            DateTimeFormatterFactory dateTimeFormatterFactory,
                            ConfigurationManager configurationManager,
                            FieldContextDao customFieldContextDao,
                            ProjectManager projectManager,
                            CustomFieldManager customFieldManager,
                            IssueTypeManager issueTypeManager) {

        super(authorizer, dateTimeFormatterFactory, configurationManager, customFieldContextDao, projectManager,
                customFieldManager, issueTypeManager);

    }

    /**
     * Overrides the page template only; request handling is left to FieldContexts.
     */
    @Override
    public String getContentPage() {
        return "/templates/emailissue/operation/config/edit-field-context.vm" ;
    }

}
