/*
 * Creates issues from mail through the inherited create handler while choosing the reporter
 * itself: the sender's account is used, or one is created when user creation is on, and the
 * configured default reporter replaces it when no account results or it may not create issues in
 * the target project.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.mail.MailUtils;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * A version of {@link CreateIssueHandler} which falls back to the configured default reporter
 * when the sender is unknown or may not create issues in the project.
 * 
 *
 */
public class ReporterResolvingCreateIssueHandler extends CreateIssueHandler implements JETIMailHandler{
	private final PermissionManager permissionManager;
	private final ProjectManager projectManager;
	private final FieldContextProcessor fieldContextProcessor; 
	private final AutoReplyParams mailHandlerContext;
	
	public ReporterResolvingCreateIssueHandler(
			FieldContextProcessor fieldContextProcessor,
			AutoReplyParams mailHandlerContext
			) {
		super();
		this.fieldContextProcessor = fieldContextProcessor;
		this.mailHandlerContext = mailHandlerContext;
		permissionManager = ComponentAccessor.getPermissionManager();
		projectManager = ComponentAccessor.getProjectManager();
	}

	@Override
	protected ApplicationUser getReporter(Message message,MessageHandlerContext context) throws MessagingException {
		ApplicationUser reporter = getMessageUserProcessor().getAuthorFromSender(message);
		if (reporter == null && createUsers) {
			reporter = createUserForReporter(message,context);	
		}

		Project project = projectManager.getProjectObjByKey(projectKey);
		// A null reporter counts as lacking permission; otherwise CREATE_ISSUES on the project
		// named by projectKey is checked, and a directory id of -1 also passes regardless of that
		// check.
		boolean reporterHasPermission = (reporter == null ? false :
			permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, reporter, true) || reporter.getDirectoryId() == -1L);

		if ( reporter == null || !reporterHasPermission ) {
			// With no default reporter configured, the sender is returned even without permission,
			// and a null reporter stays null.
			if (reporteruserName != null) {
			    log.info("Sender(s) " + MailUtils.getSenders(message) + " not registered in JIRA. Using configured default reporter '" + reporteruserName + "'.");
			    reporter = UserUtils.getUser(reporteruserName);
			}
		}
		return reporter;
	}
}
