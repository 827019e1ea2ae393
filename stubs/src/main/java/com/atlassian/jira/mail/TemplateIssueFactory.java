/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail;

import com.atlassian.jira.issue.Issue;

/**
 * Makes the issue wrappers that e-mail templates see.
 */
public interface TemplateIssueFactory {
	TemplateIssue getTemplateIssue(Issue issue);
}
