/*
 * Adds two values to the bulk edit bean: the list of email definitions and a flag that records
 * whether the issue list was truncated. Both are plain stored values with no defaults beyond null
 * and false.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.web.bean.BulkEditBeanImpl;

import java.util.List;

public class BulkEmailBean extends BulkEditBeanImpl {

    /**
     * Only stored and returned here. Nothing in this class sets it from the issue list.
     */
    private boolean issueListTruncated;
    private List<EmailDefinition> emailActions;


    public BulkEmailBean(IssueManager issueManager) {
        super(issueManager);
    }

    public List<EmailDefinition> getEmailActions() {
        return emailActions;
    }

    public void setEmailActions(List<EmailDefinition> actions) {
        this.emailActions = actions;
    }

    public boolean isIssueListTruncated() {
        return issueListTruncated;
    }

    public void setIssueListTruncated(boolean issueListTruncated) {
        this.issueListTruncated = issueListTruncated;
    }
}
