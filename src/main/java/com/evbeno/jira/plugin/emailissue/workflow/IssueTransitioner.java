/*
 * Defines how an issue is moved through a workflow transition for a user: by default, by
 * transition name, or by name with a comment. It also defines how to list the issue's transitions,
 * either all of them or those selected by a property name and value.
 */
package com.evbeno.jira.plugin.emailissue.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.List;

public interface IssueTransitioner {
	/**
	 * These constants are property-name strings that can be passed as propName to getTransitions.
	 */
	public static final String JETI_TRANSITION_PROPERTY = "jeti.on.email.transition";
	public static final String JETI_ON_SEND_TRANSITION_PROPERTY = "jeti.on.send.email.transition";

	public void transitionIssue(Issue issue, ApplicationUser currentUser);

	public void transitionIssue(Issue issue, String transitionName, ApplicationUser currentUser);

	public void transitionIssue(Issue issue, String transitionName, String comment, ApplicationUser currentUser);

	public List<ActionDescriptor> getAllTransitions(Issue issue);

	public List<ActionDescriptor> getTransitions(Issue issue, String propName, String propValue);
}
