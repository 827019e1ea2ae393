/*
 * Turns an API email request into a sent issue email. sendEmail looks up the issue by its current
 * key and fills an EmailDefinitionBuilder with the logged-in user, body, subject, options and I18n
 * helper. It then feeds the builder the BCC, CC and TO lists through resolveRecipients, and hands
 * the built definition and the logged-in user to the EmailBuilder.
 */
package com.evbeno.jira.plugin.emailissue.api;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.evbeno.jira.plugin.emailissue.action.EmailBuilder;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinitionBuilder;
import com.evbeno.jira.plugin.emailissue.action.Recipient;

import java.util.List;

import javax.mail.Message;

import org.apache.commons.lang.StringUtils;

public class EmailServiceImpl implements EmailService {

    private final IssueManager                  issueManager;
    private final JiraAuthenticationContext     authenticationContext;
    private final CustomFieldManager            customFieldManager;
    private final GroupManager                  groupManager;
    private final ProjectRoleManager            projectRoleManager;
    private final EmailBuilder                  emailBuilder;

    public EmailServiceImpl(IssueManager                    issueManager,
                            JiraAuthenticationContext       authenticationContext,
    		                CustomFieldManager              customFieldManager,
    		                GroupManager                    groupManager,
    		                ProjectRoleManager              projectRoleManager,
    		                EmailBuilder					emailBuilder) {
        this.issueManager = issueManager;
        this.authenticationContext = authenticationContext;
        this.customFieldManager = customFieldManager;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.emailBuilder = emailBuilder;
    }

	@Override
	public void sendEmail(EmailDefinitionApi emailDefinition) throws Exception {
		// A null request or a blank issue key ends the call silently, with nothing sent and no
		// exception.
		if( emailDefinition == null || StringUtils.isBlank(emailDefinition.getIssue()) )
			return;
		Issue issue = issueManager.getIssueByCurrentKey( emailDefinition.getIssue() );
		// An unknown key gives a null issue, and again nothing is sent.
		if( issue != null ) {
			EmailDefinitionBuilder builder = new EmailDefinitionBuilder(issue)
					.as( authenticationContext.getLoggedInUser() )
					.body( emailDefinition.getEmailBody())
					.subject( emailDefinition.getEmailSubject() )
					.withOptions( emailDefinition.getEmailOptions() )
					.withI18n( authenticationContext.getI18nHelper() );

			resolveRecipients(	emailDefinition.getBcc(), builder, Message.RecipientType.BCC);
			resolveRecipients(	emailDefinition.getCc(), builder, Message.RecipientType.CC);
			resolveRecipients(	emailDefinition.getTo(), builder, Message.RecipientType.TO);

			EmailDefinition emailDef = builder.build();
			emailBuilder.sendEmail(emailDef, authenticationContext.getLoggedInUser() );
		}
	}

	private void resolveRecipients(List<String> recipients, EmailDefinitionBuilder builder,
			Message.RecipientType recipientType) {
		StringBuilder usersOrEmailAddresses = new StringBuilder();
		if( recipients != null && recipients.size() > 0 ) {
			// the current user's helper, fetched on each send
			final I18nHelper i18n = authenticationContext.getI18nHelper();
			for( String recipientKey : recipients ) {
				Recipient r = Recipient.buildRecipient(recipientKey, customFieldManager, groupManager, projectRoleManager, i18n);
				if( r != null ) {
					builder.withRecipient(r, recipientType);
				} else {
					// The comma goes only between entries, so the joined string never starts with
					// a separator.
					if (usersOrEmailAddresses.length() > 0) {
						usersOrEmailAddresses.append(",");
					}
					usersOrEmailAddresses.append( recipientKey );
				}
			}
			
			if( usersOrEmailAddresses.length() > 0 ) {
				// Any type other than TO or CC, BCC included, goes to bcc.
				if( recipientType == Message.RecipientType.TO )
					builder.to( usersOrEmailAddresses.toString());
				else if( recipientType == Message.RecipientType.CC )
					builder.cc( usersOrEmailAddresses.toString());
				else
					builder.bcc( usersOrEmailAddresses.toString());
			}
		}
	}

}
