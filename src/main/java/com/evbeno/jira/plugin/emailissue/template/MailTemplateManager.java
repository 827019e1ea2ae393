/*
 * Declares what the email feature needs from its template layer: building the Velocity context map
 * for an issue, choosing templates and resolving contexts, loading template content by name, and
 * building the subject line.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;

import java.util.Map;

public interface MailTemplateManager {

	Map getIssueMailContextParams ( Issue issue, ApplicationUser user, EmailDefinition def );

	Template getTemplate ( EmailDefinition def );
	
	Context resolveContext(Issue issue, ContextDao def);
	Context resolveContext(Issue issue);

	String getEmailTemplateContent( Issue issue, String name );
	String getCommentTemplateContent( Issue issue, String name );

	
	String getTemplateContent ( String templateName );

	String getSubjectTemplate();
	
	/**
	 * Unlike the other methods, this one declares a checked Exception, so callers must handle a
	 * failure while building the subject.
	 */
	public String buildEmailSubject( EmailDefinition def, Template template ) throws Exception;
	
	String getMailAttributesTemplateContent ( String detailsPrefix );
	
}
