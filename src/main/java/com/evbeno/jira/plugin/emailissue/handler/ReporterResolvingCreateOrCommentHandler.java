/*
 * Routes each incoming mail either to a comment on an existing issue or to creation of a new
 * issue. The issue is found from a key in the subject, then the inherited association, then, if
 * the settings enable it, a field-based lookup; a hit goes to a non-quoted or full comment handler
 * chosen by the stripquotes parameter, a miss to a reporter-resolving create handler. These
 * delegates are built per message as anonymous subclasses that call back into this class, and the
 * delegate's result becomes the delete decision.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.ServiceUtils;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.mail.MailUtils;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;
import com.evbeno.jira.plugin.emailissue.mail.EmailBean;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Email handler which comments on an existing issue found from the email, or creates a new issue
 * otherwise. The reporter falls back to the configured default reporter when the sender is unknown
 * or lacks permission.
 *
 */
public class ReporterResolvingCreateOrCommentHandler extends CreateOrCommentHandler implements JETIMailHandler {
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final FieldContextProcessor fieldContextProcessor; 
	private final AutoReplyParams mailHandlerContext;

    /**
     * Both manager services are fetched at construction; fieldContextProcessor and
     * mailHandlerContext are handed to every create handler built in handleMessage.
     */
    public ReporterResolvingCreateOrCommentHandler(FieldContextProcessor fieldContextProcessor,
    		AutoReplyParams mailHandlerContext
    		) {
    	this.fieldContextProcessor = fieldContextProcessor;
    	this.mailHandlerContext = mailHandlerContext;

    	this.permissionManager = ComponentAccessor.getPermissionManager();
        this.projectManager = ComponentAccessor.getProjectManager();
    }
	
	@Override
	public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        String subject = message.getSubject();

        // Check whether this handler should process the message
        if (!canHandleMessage(message, context.getMonitor())) {
            if (log.isDebugEnabled()) {
                log.debug("Cannot handle message '" + subject + "'.");
            }
            // Mail this handler may not process returns the inherited deleteEmail setting without
            // any issue lookup.
            return deleteEmail;
        }

        if (log.isDebugEnabled()) {
            log.debug("Looking for Issue Key in subject '" + subject + "'.");
        }

        boolean doDelete = false;

        // Look for the issue key
        Issue issue = getIssueFromMessage(message);

        if (issue != null) {
            if (log.isDebugEnabled()) {
                log.debug("Issue '" + issue.getKey() + "' found for email '" + subject + "'.");
            }
            // Comment
            if (stripquotes != null && !"false".equalsIgnoreCase(stripquotes))
            {
                // Any stripquotes value other than null or a case-insensitive "false" selects this
                // quote-stripping handler; for example "true" or "yes" land here, while "FALSE" or
                // an unset parameter use the full comment handler. The overrides make the delegate
                // use this class's reporter fallback, comment permission check, user processor,
                // raw body and extended issue lookup instead of its own.
                NonQuotedCommentHandler nq = new NonQuotedCommentHandler() {
                    @Override
                    protected boolean reporterHasCommentIssuePermission(Issue issue, ApplicationUser reporterUser)
                    {
                        return ReporterResolvingCreateOrCommentHandler.this.reporterHasCommentIssuePermission(issue, reporterUser);
                    }

                    @Override
                    protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException
                    {
                        return ReporterResolvingCreateOrCommentHandler.this.getReporter(message, context);
                    }

                    @Override
                    protected MessageUserProcessor getMessageUserProcessor()
                    {
                        return ReporterResolvingCreateOrCommentHandler.this.getMessageUserProcessor();
                    }

                    @Override
                    protected String getEmailBody(Message message) throws MessagingException
                    {
                        return ReporterResolvingCreateOrCommentHandler.this.getEmailBody(message);
                    }

                    @Override
                    protected Issue getAssociatedIssue(Message message) {
                    	return ReporterResolvingCreateOrCommentHandler.this.getAssociatedIssue(message);
                    }

                };
                // init must run before handleMessage so the delegate works with the same handler
                // parameters and reports errors to the same monitor.
                nq.init(params, context.getMonitor());
                doDelete = nq.handleMessage(message, context);
            }
            else
            {
                // Mirrors the non-quoted branch override for override; only the base handler
                // differs.
                FullCommentHandler fc = new FullCommentHandler()
                {
                    @Override
                    protected boolean reporterHasCommentIssuePermission(Issue issue, ApplicationUser reporterUser)
                    {
                        return ReporterResolvingCreateOrCommentHandler.this.reporterHasCommentIssuePermission(issue, reporterUser);
                    }

                    @Override
                    protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException
                    {
                        return ReporterResolvingCreateOrCommentHandler.this.getReporter(message, context);
                    }

                    @Override
                    protected MessageUserProcessor getMessageUserProcessor()
                    {
                        return ReporterResolvingCreateOrCommentHandler.this.getMessageUserProcessor();
                    }

                    @Override
                    protected String getEmailBody(Message message) throws MessagingException
                    {
                        return ReporterResolvingCreateOrCommentHandler.this.getEmailBody(message);
                    }

                    @Override
                    protected Issue getAssociatedIssue(Message message) {
                    	return ReporterResolvingCreateOrCommentHandler.this.getAssociatedIssue(message);
                    }

                };
                fc.init(params, context.getMonitor());
                doDelete = fc.handleMessage(message, context);
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("No Issue found for email '" + subject + "' - creating a new Issue.");
            }

            // Create
            CreateIssueHandler createIssueHandler = new ReporterResolvingCreateIssueHandler(fieldContextProcessor,
            		mailHandlerContext) {
                // Only the user processor is shared with this class; reporter selection stays with
                // ReporterResolvingCreateIssueHandler, which checks CREATE_ISSUES on the project
                // rather than ADD_COMMENTS on an issue.
                @Override
                protected MessageUserProcessor getMessageUserProcessor()
                {
                    return ReporterResolvingCreateOrCommentHandler.this.getMessageUserProcessor();
                }
            };
            createIssueHandler.init(params, context.getMonitor());
            doDelete = createIssueHandler.handleMessage(message, context);
        }

        return doDelete;

    }

	protected String getEmailBody(Message message) throws MessagingException {
        // Both comment delegates forward getEmailBody here, so they receive the raw body from
        // RichTextMailUtils.
        return RichTextMailUtils.getRawBody(message);
    }

	@Override
	protected ApplicationUser getReporter(Message message,MessageHandlerContext context) throws MessagingException {
		ApplicationUser reporter = getMessageUserProcessor().getAuthorFromSender(message);
		if (reporter == null && createUsers  && context != null) {
			reporter = createUserForReporter(message,context);	
		}
	
		// The issue is looked up again because delegates call this method without the issue
		// already found in handleMessage.
		Issue issueFromEmail = getIssueFromMessage(message);
		ApplicationUser applicationUserReporter = reporter;
		// && binds tighter than ||: the default reporter is used when the sender is unknown, or
		// when an issue exists and the sender lacks ADD_COMMENTS on it. For a new issue the
		// comment check is skipped here, since issueFromEmail is null.
		if (reporteruserName != null && ( reporter == null
				|| issueFromEmail != null && !permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS,issueFromEmail,applicationUserReporter))
				) {
				log.info("Sender(s) " + MailUtils.getSenders(message)
						+ " not registered in JIRA or does not have permissions to create issues or comments."
				     + " Using configured default reporter '" + reporteruserName + "'.");
				reporter = UserUtils.getUser(reporteruserName);
		
		}

		return reporter;
	}

    /**
     * Returns null only when both the subject key and the extended association fail, which makes
     * handleMessage create a new issue.
     */
    protected Issue getIssueFromMessage(Message message) throws MessagingException {
		Issue issue = null;
		String subject = message.getSubject();
		issue = ServiceUtils.findIssueObjectInString(subject);
		if (issue == null) {
			log.debug("Issue Key not found in subject '" + subject + "'. Inspecting the in-reply-to message ID.");
			issue = getAssociatedIssue(message);
		}
		return issue;
	}    
    
    @Override
	protected Issue getAssociatedIssue(Message message) {

		Issue issue = super.getAssociatedIssue(message);
		try {
			// The extra lookup runs only when the inherited association found nothing and the
			// override flag is exactly Boolean.TRUE; null counts as off.
			if (issue == null && mailHandlerContext != null
					&& Boolean.TRUE.equals(mailHandlerContext.getOverrideIssueLookup())) {
				// Lookup runs as the logged-in user, else the sender, else the default reporter,
				// and may run with null when none resolves.
				ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
				if (user == null) {
					ApplicationUser reporter = getMessageUserProcessor().getAuthorFromSender(message);
					if (reporter == null && reporteruserName != null) {
						reporter = UserUtils.getUser(reporteruserName);
					}
					user = reporter;
				}
				issue = fieldContextProcessor.lookupIssue(mailHandlerContext.getProjectId(),
						mailHandlerContext.getIssueTypeId(), new EmailBean(message), user);
			}
		} catch (MessagingException e) {
			// A read failure is swallowed as no issue, which in handleMessage leads to creating a
			// new issue rather than an error.
			issue = null;
		}
		return issue;
	}    

	/**
	 * Both comment delegates reach this check through their overrides, so changing it changes who
	 * may comment from mail.
	 */
	protected boolean reporterHasCommentIssuePermission(Issue issue, ApplicationUser reporterUser) {
        return permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS,issue,reporterUser);
    }
}
