/*
 * Processes incoming mail only when it can be tied to an existing issue, then hands it to the
 * inherited regex comment handling. The issue is found from a key in the subject, then through the
 * inherited association lookup, and finally, when the settings enable it, through a field-based
 * lookup. handleMessage and getReporter each run this lookup, so one message may be resolved more
 * than once. The reporter falls back to the configured default when needed, and the body is cut
 * with the regexes given at construction.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.ServiceUtils;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.mail.MailUtils;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;
import com.evbeno.jira.plugin.emailissue.mail.EmailBean;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Email handler which comments on an existing issue found from the email and splits the
 * mail body by the configured regular expressions.
 *
 */
public class RegexSupportingCreateOrCommentHandler extends RegexCommentHandler implements JETIMailHandler {
	private static transient Logger logger = Logger.getLogger(RegexSupportingCreateOrCommentHandler.class);

	private String[] splitRegexps;

	private final AutoReplyParams mailHandlerContext;
	private final AutoReplyParams.ProcessingType processingType;
	private final PermissionManager permissionManager;
	private final ProjectManager projectManager;
	private final FieldContextProcessor fieldContextProcessor;
	
	
	/**
	 * mailHandlerContext must not be null here, because its processing strategy is read at once; a
	 * null strategy becomes CREATE_OR_COMMENT. The permission and project managers are fetched
	 * from the component accessor now, so the handler must be built where those components are
	 * available.
	 */
	protected RegexSupportingCreateOrCommentHandler(String[] splitRegexps, AutoReplyParams mailHandlerContext,
			FieldContextProcessor fieldContextProcessor) {
		this.mailHandlerContext = mailHandlerContext;
		this.splitRegexps = splitRegexps;
		this.fieldContextProcessor = fieldContextProcessor;
		
		permissionManager = ComponentAccessor.getPermissionManager();
		projectManager = ComponentAccessor.getProjectManager();
		processingType = mailHandlerContext.getProcessingStrategy() == null ? AutoReplyParams.ProcessingType.CREATE_OR_COMMENT
				: mailHandlerContext.getProcessingStrategy();
	}

	@Override
	public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
		super.init(params, errorCollector);
	}

	/*
	 * Only messages belonging to an existing issue are handled
	 */

	@Override
	public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
		// Check whether this handler should process the message
		if (!canHandleMessage(message, context.getMonitor())) {
			// A message this handler may not process yields the inherited deleteEmail setting, not
			// a fixed value.
			return deleteEmail;
		}

		Issue issue = getIssueFromMessage(message);
		if (issue == null) {
			// With no issue found, false is returned before the inherited handling runs, so mail
			// that belongs to no issue is not commented on here.
			return false;
		}
		return super.handleMessage(message, context);
	}

	/*
	 * Find the issue by the key in the subject, falling back to the associated issue
	 */

	private Issue getIssueFromMessage(Message message) throws MessagingException {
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
			// The extra lookup runs only when the inherited lookup found nothing and the override
			// flag is exactly Boolean.TRUE; a null flag counts as off.
			if (issue == null && mailHandlerContext != null
					&& Boolean.TRUE.equals(mailHandlerContext.getOverrideIssueLookup())) {
				// The lookup user is the logged-in user if any, else the sender, else the default
				// reporter; it stays null when none of these resolves.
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
			// A MessagingException from reading the message is swallowed and reported as no issue,
			// so callers see null in that case.
			issue = null;
		}
		return issue;
	}

	// Strip incoming mail to the first occurrence one of the specified regexes
	@Override
	public String splitMailBody(String rawBody) {
		return RichTextMailUtils.splitMailBody(rawBody, splitRegexps, false);
	}

	/*
	 * Resolve the reporter, using the default reporter when the sender is unknown or cannot comment
	 */

	@Override
	protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {

		ApplicationUser reporter = getMessageUserProcessor().getAuthorFromSender(message);
		if (reporter == null && createUsers && context != null) {
			reporter = createUserForReporter(message, context);
		}

		Issue issueFromEmail = getIssueFromMessage(message);
		ApplicationUser applicationUserReporter = reporter;
		// && binds tighter than ||, so the default reporter replaces the sender when the sender is
		// unknown, or when an issue was found and the sender lacks ADD_COMMENTS on it. Example: a
		// known sender without comment rights on the issue named in the subject is swapped for the
		// default; with no default reporter configured, the sender, or null, is returned
		// unchanged.
		if (reporteruserName != null && (reporter == null
				|| issueFromEmail != null && !permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS,
						issueFromEmail, applicationUserReporter))) {
			log.info("Sender(s) " + MailUtils.getSenders(message)
					+ " not registered in JIRA or does not have permissions to create issues or comments."
					+ " Using configured default reporter '" + reporteruserName + "'.");
			reporter = UserUtils.getUser(reporteruserName);
		}

		return reporter;
	}

}
