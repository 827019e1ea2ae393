/*
 * Looks up an issue by id and joins the email addresses the user resolver reads from one of its
 * custom fields into one comma-separated string. The no-argument constructor takes its
 * dependencies from the global component manager, while the other accepts them directly.
 */
package com.evbeno.jira.plugin.emailissue.util;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.action.UserResolverImpl;

import java.util.Iterator;
import java.util.Set;

public class AjaxHelper {

	private IssueManager issueManager;
	private UserResolver userResolver;
	
	public AjaxHelper () {
		this(ComponentManager.getInstance().getIssueManager(), new UserResolverImpl(ComponentManager.getInstance().getWatcherManager(), ComponentManager.getInstance().getCustomFieldManager(), (ProjectRoleManager) ComponentManager.getComponentInstanceOfType(ProjectRoleManager.class)));
	}
	
	public AjaxHelper(IssueManager issueManager, UserResolver userResolver) {
		this.issueManager = issueManager;
		this.userResolver = userResolver;
	}
	
	/**
	 * Addresses come out in the set's iteration order, so the set {a@x, b@x} yields "a@x,b@x" and
	 * an empty set yields "".
	 */
	public String getCustomFieldValue(Long issueId, String fieldId) {
		Issue issue = issueManager.getIssueObject(issueId);
		StringBuffer result = new StringBuffer();
		Set<String> emails = userResolver.getEmailAddressesFromCustomField(issue, fieldId);
		for (Iterator it = emails.iterator(); it.hasNext();) {
			String email = (String) it.next();
			result.append(email);
			
			// The separator is appended only when another address follows, which keeps a trailing
			// comma off the result.
			if (it.hasNext()) {
				result.append(",");
			}
		}
		
		return result.toString();
	}
	
}
