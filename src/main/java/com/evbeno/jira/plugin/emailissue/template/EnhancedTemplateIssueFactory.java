/*
 * Turns a JIRA issue into the template object that email templates read.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.TemplateIssue;

public interface EnhancedTemplateIssueFactory {
    TemplateIssue createTemplateIssue(Issue issue);
}
