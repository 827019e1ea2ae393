/*
 * Decides whether the single-issue email action is shown for a user and issue. The authorizer's
 * check must pass, the issue comes from the argument or else from the helper's context parameters,
 * and the final answer comes from the injected PermissionChecker's send rule.
 */
package com.evbeno.jira.plugin.emailissue.operation;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Defines if 'Send issue via email' button should be visible
 */
public class EmailIssueCondition extends AbstractIssueWebCondition {
    private static transient Logger logger = Logger.getLogger(EmailIssueCondition.class.getName());
    private Authorizer authorizer;
    private PermissionChecker permissionChecker;
    
    public EmailIssueCondition(Authorizer authorizer, PermissionChecker jetiPermissionChecker) {
        this.authorizer = authorizer;
        this.permissionChecker = jetiPermissionChecker;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper jiraHelper) {
        logger.info("shouldDisplay called");
    	
    	// Failing the authorizer hides the action without looking at the issue at all.
    	if (!authorizer.authorize().isValid()) {
            return false;
        }

    	// When no issue is passed, the context map's "issue" entry is used instead, and a missing
    	// entry hides the action rather than handing null to the permission check.
    	if (issue == null) {
    		Map<String, Object> params = jiraHelper.getContextParams();
            issue = (Issue) params.get("issue");
            
            if (issue == null) {
            	return false;
            }
    	}
    	
        boolean visible = permissionChecker.isAllowedToSendIssueInEmail(user, issue);
        logger.info("shouldDisplay:" + visible);
        return visible;
    }

    @Override
    public void init(Map params) throws PluginParseException {
        super.init(params);
    }
    
}
