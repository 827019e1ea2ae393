/*
 * Contract for applying a field context to incoming email. test maps each rule to the string it
 * yields for a piece of input text. initializeIssueFields fills an issue's fields for one rule
 * type from the email and reports the outcome as a boolean. The remaining methods find an existing
 * issue, transition it, and pick an action to apply to the message.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.entity.FieldContext;
import com.evbeno.jira.plugin.emailissue.entity.FieldRule;
import com.evbeno.jira.plugin.emailissue.mail.EmailBean;

import java.util.Map;

public interface FieldContextProcessor {

	/**
	 * Runs test for the passed input text
	 * @param fieldContext
	 * @param input
	 */
    public Map<FieldRule, String> test(FieldContext fieldContext, String input);
    
    /**
     * Set other fields
     * @param fieldContext
     * @param issue
     */
    public boolean initializeIssueFields(FieldContext fieldContext,MutableIssue issue,EmailBean emailBean,FieldRule.FieldRuleType ruleType );
    /**
     * Takes the created issue's id, the project id, the originating email and the acting user.
     */
    public Issue lookupIssue(Long issueCreatedId, Long projectId, EmailBean originalEmailBean, ApplicationUser usr);
    /**
     * Returns a boolean outcome for the transition performed as the given user.
     */
    public boolean transitionIssue(FieldContext context, Issue issue, EmailBean originalEmailAction, ApplicationUser usr);
    /**
     * Returns the action to run on the message, as an EmailFilterAction.
     */
    public EmailFilterAction filterEmail(FieldContext fieldContext, EmailBean emailBean);

}
