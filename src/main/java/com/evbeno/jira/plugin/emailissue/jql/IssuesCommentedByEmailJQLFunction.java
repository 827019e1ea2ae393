/*
 * Issue-returning JQL function that takes the same positional arguments and validation as the
 * created-by-email function, but matches audit entries for incoming comments instead.
 */
package com.evbeno.jira.plugin.emailissue.jql;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;

import java.util.List;

public class IssuesCommentedByEmailJQLFunction extends IssuesCreatedByEmailJQLFunction {

    public IssuesCommentedByEmailJQLFunction(ActiveObjects ao, UserResolver userResolver, IssueSearcher issueSearcher) {
        super(ao, userResolver, issueSearcher);
    }

    @Override
    protected AuditLogSearcher createSearcher(List<String> args) {
        AuditLogSearcher als = super.createSearcher(args);
        // This replaces the INCOMING_ISSUE type set by the parent, so only comment entries match.
        als.as(AuditLogEntry.EmailType.INCOMING_COMMENT);
        return als;
    }

}
