/*
 * Drives the email form for one Jira issue and sends the message. doView checks permission, loads
 * sender addresses, restores options from a cookie and prefills the subject and body from the
 * issue's context templates. doForward, doReply and doReplyAll call doView, then overwrite fields
 * from a stored audit log entry. doResend does the same but sends at once. doPreview builds the
 * message without sending it. doExecute turns uploaded temporary files into attachments, sends
 * asynchronously, saves options and redirects. The action passes itself, wrapped by
 * toEmailDefinition, to the sender and builder, so its getters are what the mail code reads.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.FileSize;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.IssuePermissionException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.AttachmentsBulkOperationResult;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.TemporaryWebAttachmentManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.AbstractIssueSelectAction;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponse;
import com.evbeno.jira.plugin.emailissue.entity.CannedResponseDao;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.DefaultTemplate;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.mail.EmailSender;
import com.evbeno.jira.plugin.emailissue.mail.SmartEmail;
import com.evbeno.jira.plugin.emailissue.operation.PermissionChecker;
import com.evbeno.jira.plugin.emailissue.template.MailTemplateManager;
import com.evbeno.jira.plugin.emailissue.template.Renderer;
import com.evbeno.jira.plugin.emailissue.template.TemplateRenderer;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.CollectionUtils;
import com.evbeno.jira.plugin.emailissue.util.CommentComparator;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;
import com.evbeno.jira.plugin.emailissue.util.Enums;
import com.evbeno.jira.plugin.emailissue.util.OptionsCookieHelper;
import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;
import com.evbeno.jira.plugin.versionkit.AppVersionManager;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;

/**
 * WebWork binds the form fields through the setters below. Because the class implements both
 * EmailDefinition and EmailSupport, the same instance is the form's backing bean and the data
 * source for the built email.
 */
@SuppressWarnings("unchecked")
public class EmailThisIssue extends AbstractIssueSelectAction implements
		EmailDefinition, EmailSupport {
	private static final long serialVersionUID = 1L;
	private static transient Logger logger = Logger
			.getLogger(EmailThisIssue.class.getName());

	/**
	 * Raw form values bound from the request. The To, Cc and Bcc strings are free text that
	 * UserResolver parses during validation. attachments holds the selected attachment ids as
	 * strings.
	 */
	private String sendEmailAction;
	private String emailIssueTo;
	private String emailIssueCc;
	private String emailIssueBcc;
	private String emailIssueSubject;
	private String emailIssueBody;
	private String[] attachments;

	/**
	 * Captured once when the action is created. It is used for every validation message and is
	 * handed to Recipient.buildRecipients for labels.
	 */
	private I18nHelper i18n = getI18nHelper();

	private UserResolver userResolver;

	private final EmailSender emailSender;

	private final EmailBuilder emailBuilder;

	private ProjectRoleManager projectRoleManager;

	private ConfigurationManager configurationManager;

	private GroupManager groupManager;

	private CommentManager commentManager;

	private AttachmentManager attachmentManager;

	private CustomFieldManager customFieldManager;

	private String[] recipients;

	/**
	 * Recipient key to Recipient, replaced wholesale by setRecipients. The selection checks, the
	 * sorted recipient lists and the saved cookie all read this map.
	 */
	private Map<String, Recipient> recipientIndex = new HashMap<String, Recipient>();

	/**
	 * setOptions replaces this object, so any boolean option set earlier by its own setter
	 * (bypassComment, addToWatchers and so on) is lost if setOptions runs after it.
	 */
	private EmailOptions emailOptions = new EmailOptions("");

	/**
	 * When true, and user options are not disabled globally, doExecute writes getSavedProperties
	 * to the options cookie after sending.
	 */
	private boolean saveSettings;

	private String[] copyrecipients;

	private Map<String, Recipient> copyrecipientIndex = new HashMap<String, Recipient>();

	private String[] blindcopyrecipients;

	private Map<String, Recipient> blindcopyrecipientIndex = new HashMap<String, Recipient>();

	private RendererManager rendererManager;

	private GlobalPermissionManager globalPermissionManager;

	private DateTimeFormatter dateTimeFormatter;

	private Authorizer authorizer;

	private MailTemplateManager mailTemplateManager;

	private AppVersionManager appVersionManager;

	private final PermissionManager permissionManager;

	private final PermissionChecker permissionChecker;

	private final CannedResponseDao cannedResponseDao;

	private final FieldLayoutManager fieldLayoutManager;

	private final TemplateRenderer templateRenderer;

	private final TemplateDao templateDao;

	private final AuditLogDao auditLogDao;

	private final UserPreferencesManager userPreferencesManager;

	private final IssueTransitioner issueTransitioner;
	
	/**
	 * Comma-separated temporary upload ids from the form. attachFiles converts them into real
	 * issue attachments.
	 */
	private String attachedFiles;

	/**
	 * Starts as WIKI. initialize overwrites it from the global configuration and setEditorTypeName
	 * from the request. It decides between HTML and plain text for prefill, replies and rendering.
	 */
	private EditorType editorType = EditorType.WIKI;

	private boolean jeditorEnabled;

	/**
	 * Filled by doView from the configuration matching the issue, one entry per CRLF-separated
	 * line, and offered as choices for fromAddress.
	 */
	private List<String> fromAddresses = new LinkedList<String>();

	private String fromAddress;
	
	/**
	 * If not blank after a successful send, doExecute redirects to the workflow dispatcher for
	 * this transition instead of to the issue page.
	 */
	private String transitionId;

	private boolean hasExternalRecipients;

	private final IssueUpdater issueUpdater;

	private final TemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator;

	/**
	 * The issue's context, resolved in initialize. It supplies prefill and default templates, the
	 * canned response settings and the template categories. It is null when none applies.
	 */
	private Context context;

	/**
	 * A null value means no canned responses are offered. An empty-string entry stands for the
	 * uncategorised group.
	 */
	private String[] responseCategories = null;

	/**
	 * Template chosen in the form or restored from an audit entry. toEmailDefinition loads a
	 * template only when this is greater than zero.
	 */
	private Long templateId;

	/**
	 * Set only by doPreview, for the preview page to show.
	 */
	private SmartEmail email;

	private Collection<String> templateCategories;

	/**
	 * Id of the audit log entry that the forward, reply, reply-all and resend commands read.
	 */
	private Long auditId;

	/**
	 * All collaborators are injected. TemplateDao is built here directly from ActiveObjects. The
	 * date formatter is bound to the user logged in when the action is constructed.
	 */
	public EmailThisIssue(EmailSender emailSender, EmailBuilder emailBuilder,
			RendererManager rendererManager,
			GlobalPermissionManager globalPermissionManager,
			UserResolver userResolver, ProjectRoleManager projectRoleManager,
			GroupManager groupManager, CommentManager commentManager,
			AttachmentManager attachmentManager,
			CustomFieldManager customFieldManager,
			DateTimeFormatterFactory dateTimeFormatterFactory,
			Authorizer authorizer,
			ConfigurationManager configurationManager,
			MailTemplateManager mailTemplateManager,
			AppVersionManager appVersionManager,
			PermissionManager permissionManager,
			PermissionChecker permissionChecker,
			CannedResponseDao cannedResponseDao,
			FieldLayoutManager fieldLayoutManager,
			TemplateRenderer templateRenderer, ActiveObjects ao,
			AuditLogDao auditLogDao, TemporaryAttachmentsMonitorLocator temporaryAttachmentsMonitorLocator,
			IssueUpdater issueUpdater, UserPreferencesManager userPreferencesManager, IssueTransitioner issueTransitioner) {
		this.templateDao = new TemplateDao(ao);
		this.configurationManager = configurationManager;
		this.templateRenderer = templateRenderer;
		this.permissionManager = permissionManager;
		this.appVersionManager = appVersionManager;
		this.emailSender = emailSender;
		this.emailBuilder = emailBuilder;
		this.globalPermissionManager = globalPermissionManager;
		this.userResolver = userResolver;
		this.mailTemplateManager = mailTemplateManager;
		this.projectRoleManager = projectRoleManager;
		this.rendererManager = rendererManager;
		this.groupManager = groupManager;
		this.commentManager = commentManager;
		this.attachmentManager = attachmentManager;
		this.customFieldManager = customFieldManager;
		this.dateTimeFormatter = dateTimeFormatterFactory.formatter()
				.forLoggedInUser();
		this.authorizer = authorizer;
		this.fieldLayoutManager = fieldLayoutManager;
		this.temporaryAttachmentsMonitorLocator = temporaryAttachmentsMonitorLocator;
		this.cannedResponseDao = cannedResponseDao;
		this.issueUpdater = issueUpdater;
		this.permissionChecker = permissionChecker;
		this.auditLogDao = auditLogDao;
		this.userPreferencesManager = userPreferencesManager;
		this.issueTransitioner = issueTransitioner;
	}

	/**
	 * Every command that ends in "input" is sent to the newer "input6" page unless the Jira
	 * version predates 6. Because the method is final, this mapping cannot be bypassed.
	 */
	@Override
	public final String execute() throws Exception {
		String result = super.execute();
		if ("input".equalsIgnoreCase(result) && !appVersionManager.isBeforeJira6()) {
			// return Jira 6.0 input page name
			return "input6";
		}
		return result;
	}

	/**
	 * Runs before doExecute and adds one error per problem found: unresolvable addresses across
	 * To, Cc and Bcc together; no recipients at all; external recipients when either restriction
	 * setting is 1; and project users who cannot view the issue. An IssuePermissionException
	 * clears every collected error, leaving the permission failure to the command itself, which
	 * redirects to the session-timeout page.
	 */
	@Override
	protected void doValidation() {
		try {
			super.doValidation();
			EmailDefinition emailDefinition = toEmailDefinition(getSource());
			logger.debug("Doing validation...");
			// The set returned for To receives the Cc and Bcc unresolvables through addAll, so
			// UserResolver must return a mutable set.
			Set<String> unresolveables = userResolver
					.getUnresolvables(emailDefinition.getEmailIssueTo());
			unresolveables.addAll(userResolver.getUnresolvables(emailDefinition
					.getEmailIssueCc()));
			unresolveables.addAll(userResolver
					.getUnresolvables(emailDefinition.getEmailIssueBcc()));
			if (!unresolveables.isEmpty()) {
				addErrorMessage(getI18n().getText(
						"issuemail.error.unresolveable.recipients",
						StringEscapeUtils.escapeHtml(CollectionUtils
								.toString(unresolveables))));
			}
			if (userResolver.getRecipients(emailDefinition).isEmpty()
					&& userResolver.getCopyRecipients(emailDefinition)
							.isEmpty()
					&& userResolver.getBlindCopyRecipients(emailDefinition)
							.isEmpty()) {
				addErrorMessage(getI18n().getText(
						"issuemail.error.no.recipients"));
			}
			Configuration globalConfiguration = configurationManager
					.getGlobalConfiguration();
			// Either the external-recipient setting or the project-user setting (value 1) rejects
			// addresses outside the known users. The offending addresses are HTML-escaped before
			// being placed in the message.
			if (globalConfiguration.getExternalRecipients() == 1
					|| globalConfiguration.getProjectUserRecipients() == 1) {
				Collection<String> externalRecipients = userResolver
						.getExternalRecipients(emailDefinition,
								emailDefinition.getEmailIssueTo(),
								emailDefinition.getEmailIssueCc(),
								emailDefinition.getEmailIssueBcc(),
								emailDefinition.getRecipientObjects(),
								emailDefinition.getCopyrecipientObjects(),
								emailDefinition.getBlindCopyrecipientObjects());
				if (!externalRecipients.isEmpty()) {
					addErrorMessage(getI18n()
							.getText(
									"issuemail.error.external.recipients",
									StringEscapeUtils.escapeHtml(CollectionUtils
											.toString(externalRecipients))));
				}
			}
			if (globalConfiguration.getProjectUserRecipients() == 1) {
				Set<ApplicationUser> users = userResolver.getUsers(emailDefinition);
				// Users who can view the issue are removed, so only those who cannot view it
				// remain. With users u1 and u2, where only u1 can view, the error lists "u2".
				for (Iterator<ApplicationUser> it = users.iterator(); it.hasNext();) {
					if (this.permissionChecker.isAllowedToViewIssue(it.next(),
							getIssueObject())) {
						it.remove();
					}
				}
				if (!users.isEmpty()) {
					StringBuilder list = new StringBuilder();
					for (ApplicationUser user : users) {
						if (list.length() > 0) {
							list.append(",");
						}
						list.append(user.getName());
					}
					addErrorMessage(getI18n().getText(
							"issuemail.error.project.recipients",
							list.toString()));
				}
			}

		} catch (IssuePermissionException e) {
			// Wiping the errors lets validation pass, so the command's own catch of the same
			// exception decides the outcome.
			errorMessages.clear();
		}
	}

	/**
	 * Prefills a forward of an audit log entry. doView runs first, so the permission check,
	 * options and context are in place and the fields set here win over its prefill. An entry that
	 * is missing, or that belongs to another issue, is ignored.
	 */
	public String doForward() throws Exception {
		String page = doView();
		AuditLogEntry ale = auditLogDao.getById(this.auditId);
		if (ale != null && getId().equals(ale.getIssueId())) {
			this.emailIssueSubject = ale.getEmailSubject();
			if (ale.getType() == AuditLogEntry.EmailType.INCOMING_ISSUE) {
				// Template priority: with no context, the default is issue key plus summary;
				// otherwise the prefill template's subject, then the context template's subject,
				// else null. Only incoming-issue entries are re-templated; other types keep the
				// stored subject.
				String subjectTemplate = (this.context == null) ? "$!issue.key $!issue.summary "
						: (this.context.getPrefillTemplate() == null ? ((this.context.getTemplate() != null) ? this.context
								.getTemplate().getSubject() : null) : this.context
								.getPrefillTemplate().getSubject());

				if (StringUtils.isNotBlank(subjectTemplate)) {
					String baseUrl = getApplicationProperties().getString(
							"jira.baseurl");
					Map contextParams = this.mailTemplateManager
							.getIssueMailContextParams(getIssueObject(),
									getLoggedInUser(), this);
					// Exposes the original subject to the template as mailSubject. The default
					// template does not use it, so with no context the subject becomes something
					// like "ABC-1 Printer down ".
					contextParams.put("mailSubject", ale.getEmailSubject());
					this.emailIssueSubject = this.templateRenderer
							.renderTextContent(subjectTemplate, baseUrl,
									contextParams);
				}
			}
			// The prefix goes on after rendering, so the template's output is what gets prefixed.
			this.emailIssueSubject = ("Fwd: " + emailIssueSubject);
			// A null body would otherwise be concatenated as the text "null".
			this.emailIssueBody = ((this.emailIssueBody == null) ? ""
					: this.emailIssueBody);
			this.emailIssueBody += getBodyForReply(ale);
			// Stored attachment names are comma-separated. Each issue attachment whose name
			// matches a trimmed name exactly (case-sensitive) is preselected. If two attachments
			// share a name, both are selected.
			if (StringUtils.isNotBlank(ale.getAttachments())) {
				Set<String> attachmentNames = new HashSet<String>();
				for (String an : ale.getAttachments().split(",")) {
					attachmentNames.add(an.trim());
				}

				Set<String> attachmentIds = new HashSet<String>();
				for (AttachmentInfo ai : this.getIssueAttachments()) {
					if (attachmentNames.contains(ai.getName())) {
						attachmentIds.add(ai.getId().toString());
					}
				}

				if (!attachmentIds.isEmpty()) {
					this.setAttachments(attachmentIds
							.toArray(new String[0]));
				}
			}
			if (ale.getTemplateId() != null)
				setTemplateId(new Long(ale.getTemplateId().intValue()));
		}
		// The page doView chose is returned even when the prefill ran, so a permission redirect
		// still takes effect.
		return page;
	}

	/**
	 * Renders the mail-attributes template, in its html or text variant according to the editor,
	 * with the entry exposed as auditLogItem and no base URL. The original body follows, as HTML
	 * or converted to text. Callers append this to whatever body is already in the form.
	 */
	private String getBodyForReply(AuditLogEntry ale) {
		String templateContent = this.mailTemplateManager
				.getMailAttributesTemplateContent(this.editorType
						.isSupportsHtml() ? "html" : "text");
		Map contextParams = new HashMap();
		contextParams.put("auditLogItem", ale);

		String mailAttributes = this.templateRenderer
				.renderContent(
						templateContent,
						null,
						contextParams,
						this.editorType.isSupportsHtml() ? TemplateRenderer.TargetFormat.HTML
								: TemplateRenderer.TargetFormat.TEXT);
		StringBuilder sb = new StringBuilder(mailAttributes);
		sb.append(this.editorType.isSupportsHtml() ? ale.getEmailBody()
				: convertToText(ale.getEmailBody()));
		return sb.toString();
	}

	/**
	 * Reply addressed only to the original sender. For outgoing entries that is the username of
	 * the sender key (null if no such user); otherwise it is the stored From value. Cc, Bcc and
	 * every picker selection are reset, so the reply starts from the sender alone whatever the
	 * form held before. Attachments are not carried over.
	 */
	public String doReply() throws Exception {
		String page = doView();
		AuditLogEntry ale = auditLogDao.getById(this.auditId);
		if (ale != null && getId().equals(ale.getIssueId())) {
			this.emailIssueSubject = ale.getEmailSubject();
			if (ale.getType() == AuditLogEntry.EmailType.INCOMING_ISSUE) {
				String subjectTemplate = (this.context == null) ? "$!issue.key $!issue.summary "
						: (this.context.getPrefillTemplate() == null ? ((this.context.getTemplate() != null) ? this.context
								.getTemplate().getSubject() : null) : this.context
								.getPrefillTemplate().getSubject());

				if (StringUtils.isNotBlank(subjectTemplate)) {
					String baseUrl = getApplicationProperties().getString(
							"jira.baseurl");
					Map contextParams = this.mailTemplateManager
							.getIssueMailContextParams(getIssueObject(),
									getLoggedInUser(), this);
					contextParams.put("mailSubject", ale.getEmailSubject());
					this.emailIssueSubject = this.templateRenderer
							.renderTextContent(subjectTemplate, baseUrl,
									contextParams);
				}
			}
			this.emailIssueSubject = ("Re: " + this.emailIssueSubject);
			this.emailIssueBody = ((this.emailIssueBody == null) ? ""
					: this.emailIssueBody);
			this.emailIssueBody += getBodyForReply(ale);
			if (ale.getType() == AuditLogEntry.EmailType.OUTGOING) {
				ApplicationUser au = ApplicationUsers.byKey(ale.getSenderKey());
				setEmailIssueTo((au != null ? au.getName() : null));
			} else {
				setEmailIssueTo(ale.getFrom());
			}
			if (ale.getTemplateId() != null)
				setTemplateId(new Long(ale.getTemplateId().intValue()));
			setEmailIssueCc("");
			setEmailIssueBcc("");
			setRecipients(null);
			setCopyrecipients(null);
			setBlindcopyrecipients(null);
		}

		return page;
	}

	/**
	 * Like doReply, but To becomes the original recipients with the sender appended, and Cc and
	 * Bcc are copied from the entry. For example, recipients "r1,r2" and sender "s" give
	 * "r1,r2,s". With no stored recipients, To is just "s".
	 */
	public String doReplyAll() throws Exception {
		String page = doView();
		AuditLogEntry ale = auditLogDao.getById(this.auditId);
		if (ale != null && getId().equals(ale.getIssueId())) {
			this.emailIssueSubject = ale.getEmailSubject();
			if (ale.getType() == AuditLogEntry.EmailType.INCOMING_ISSUE) {
				String subjectTemplate = (this.context == null) ? "$!issue.key $!issue.summary "
						: (this.context.getPrefillTemplate() == null ? ((this.context.getTemplate() != null) ? this.context
								.getTemplate().getSubject() : null) : this.context
								.getPrefillTemplate().getSubject());

				if (StringUtils.isNotBlank(subjectTemplate)) {
					String baseUrl = getApplicationProperties().getString(
							"jira.baseurl");
					Map contextParams = this.mailTemplateManager
							.getIssueMailContextParams(getIssueObject(),
									getLoggedInUser(), this);
					contextParams.put("mailSubject", ale.getEmailSubject());
					this.emailIssueSubject = this.templateRenderer
							.renderTextContent(subjectTemplate, baseUrl,
									contextParams);
				}
			}
			this.emailIssueSubject = ("Re: " + this.emailIssueSubject);
			this.emailIssueBody = ((this.emailIssueBody == null) ? ""
					: this.emailIssueBody);
			this.emailIssueBody += getBodyForReply(ale);
			String from = "";
			if (ale.getType() == AuditLogEntry.EmailType.OUTGOING) {
				ApplicationUser au = ApplicationUsers.byKey(ale.getSenderKey());
				from = au != null ? au.getName() : "";
			} else {
				from = ale.getFrom();
			}
			String to = ale.getRecipients();
			if (to != null && to.length() > 0) {
				to += "," + from;
			} else {
				to = from;
			}
			setEmailIssueTo(to);
			setEmailIssueCc(ale.getCc());
			setEmailIssueBcc(ale.getBcc());
			setRecipients(null);
			setCopyrecipients(null);
			setBlindcopyrecipients(null);
			if (ale.getTemplateId() != null) {
				this.setTemplateId(new Long(ale.getTemplateId().intValue()));
			}
		}

		return page;
	}

	/**
	 * Sends a stored email again without showing the form. It stops early unless doView returned
	 * INPUT, meaning permission passed. The body is replaced, not appended, and converted to text
	 * for non-HTML editors. Recipients follow the reply-all rule.
	 */
	public String doResend() throws Exception {
		String page = doView();
		if (!INPUT.equals(page)) {
			return page;
		}
		AuditLogEntry ale = auditLogDao.getById(this.auditId);
		if (ale != null && getId().equals(ale.getIssueId())) {
			this.emailIssueSubject = ale.getEmailSubject();
			this.emailIssueBody = editorType.isSupportsHtml() ? ale
					.getEmailBody() : convertToText(ale.getEmailBody());
			String from = "";
			if (ale.getType() == AuditLogEntry.EmailType.OUTGOING) {
				ApplicationUser au = ApplicationUsers.byKey(ale.getSenderKey());
				from = au != null ? au.getName() : "";
			} else {
				from = ale.getFrom();
			}
			String to = ale.getRecipients();
			if (to != null && to.length() > 0) {
				to += "," + from;
			} else {
				to = from;
			}
			setEmailIssueTo(to);
			setEmailIssueCc(ale.getCc());
			setEmailIssueBcc(ale.getBcc());
			setRecipients(null);
			setCopyrecipients(null);
			setBlindcopyrecipients(null);
			if (ale.getTemplateId() != null) {
				this.setTemplateId(new Long(ale.getTemplateId().intValue()));
			}
			if (ale.getAttachments() != null) {
				// Names are matched case-insensitively against the issue's attachments in
				// AttachmentComparator order. The break keeps only the first match per name,
				// unlike doForward, which selects every match.
				String[] attachmentNames = ale.getAttachments().split(",");
				ArrayList<Attachment> attachments = new ArrayList<Attachment>(
						this.getIssueObject().getAttachments());
				Collections.sort(attachments, new AttachmentComparator());
				Set<String> attachmentIds = new HashSet<String>();

				for (String attachmentName : attachmentNames) {
					for (Attachment ai : attachments) {
						if (attachmentName.trim().equalsIgnoreCase(
								ai.getFilename())) {
							attachmentIds.add(ai.getId().toString());
							break;
						}
					}
				}

				if (!attachmentIds.isEmpty()) {
					setAttachments(attachmentIds.toArray(new String[0]));
				}
			}
			// Built with OPERATION as the source and sent asynchronously, after which the browser
			// always goes to the issue page.
			EmailDefinition emailDefinition = toEmailDefinition(EmailSource.OPERATION);

			emailSender.sendEmailWithUserEditedSubjectAsync(
					emailDefinition, getEmailIssueSubject(), getLoggedInUser());
		}

		return getRedirect("/browse/" + getIssue().getString("key"));
	}

	/**
	 * Entities are unescaped first so Jsoup sees real tags. Line breaks are marked with literal
	 * backslash-n text because document.text() collapses whitespace. The markers are then turned
	 * into real newlines: each br gets one and each paragraph gets two in front. Null input
	 * returns null.
	 */
	private String convertToText(String emailBody) {
		String text = (emailBody == null) ? null : StringEscapeUtils
				.unescapeHtml(emailBody);
		if (text != null) {
			Document document = Jsoup.parse(text);
			document.select("br").append("\\n");
			document.select("p").prepend("\\n\\n");
			text = document.text().replace("\\n", "\n");
		}
		return text;
	}

	/**
	 * Returns "input" after preparing the form, a redirect to the issue without send permission,
	 * or "sessionTimeout" on an IssuePermissionException. initialize must run before the prefill,
	 * because the prefill reads editorType and context.
	 */
	public String doView() throws Exception {
		try {
			if (!this.permissionChecker.isAllowedToSendIssueInEmail(
					getLoggedInUser(), getIssueObject()))
				return getRedirect("/browse/" + getIssue().getString("key"));

			final Configuration globalConfig = configurationManager
					.getGlobalConfiguration();
			Configuration configMatchingIssue = configurationManager
					.resolveConfiguration(getIssueObject());
			if (configMatchingIssue != null
					&& StringUtils.isNotBlank(configMatchingIssue
							.getFromAddresses())) {
				// The configuration matching the issue supplies the From choices. Its lines are
				// split on CRLF, so a value saved with bare LF stays as one entry.
				this.fromAddresses.addAll(Arrays.asList(configMatchingIssue
						.getFromAddresses().split("\r\n")));
			}
			// Options are restored from the cookie only when user options are enabled; otherwise
			// an empty map is used. The issue's own configuration, if any, takes precedence over
			// the global one as the source of defaults.
			Map<String, String> properties = globalConfig
					.isUserOptionsDisabled() ? Collections.EMPTY_MAP
					: new OptionsCookieHelper().get(ServletActionContext
							.getRequest());
			EmailSupportOptionsInitializer
					.initalizeEmailOptions(
							this,
							properties,
							configMatchingIssue != null ? configMatchingIssue
									: globalConfig);
			String baseUrl = getApplicationProperties().getString("jira.baseurl");

			Map contextParams = this.mailTemplateManager
					.getIssueMailContextParams(getIssueObject(),
							getLoggedInUser(), this);
			initialize(globalConfig);
			if (this.context != null) {
				// Subject comes from the prefill template, falling back to the context template.
				// The body comes only from a prefill template, in its HTML or text form according
				// to the editor. Blank templates leave the fields untouched.
				String subjectTemplate = (this.context.getPrefillTemplate() == null ? ((this.context.getTemplate() != null) ? this.context
						.getTemplate().getSubject() : null)
						: this.context.getPrefillTemplate().getSubject());
				String bodyTemplate = (this.context.getPrefillTemplate() == null) ? null
						: (this.editorType.isSupportsHtml() ? this.context
								.getPrefillTemplate().getHtml() : this.context
								.getPrefillTemplate().getText());

				if (StringUtils.isNotBlank(subjectTemplate)) {
					this.emailIssueSubject = this.templateRenderer
							.renderTextContent(subjectTemplate, baseUrl,
									contextParams);
				}
				if (StringUtils.isNotBlank(bodyTemplate)) {
					this.emailIssueBody = this.templateRenderer
							.renderContent(
									bodyTemplate,
									baseUrl,
									contextParams,
									this.editorType.isSupportsHtml() ? TemplateRenderer.TargetFormat.HTML
											: TemplateRenderer.TargetFormat.TEXT);
				}
				// Preselects the context template so toEmailDefinition attaches it on send.
				if (this.context.getTemplate() != null)
					this.templateId = new Long(this.context.getTemplate()
							.getID());
			} else {
				// Without a context, only the subject is prefilled, from the global subject
				// template.
				String subjectTemplate = this.mailTemplateManager
						.getSubjectTemplate();
				if (StringUtils.isNotBlank(subjectTemplate)) {
					this.emailIssueSubject = this.templateRenderer
							.renderTextContent(subjectTemplate, baseUrl,
									contextParams);
				}
			}
		} catch (IssuePermissionException e) {
			return redirectToSessionTimeoutPage();
		}
		return "input";
	}

	/**
	 * Sets the editor type (WIKI if unset), the context and the category lists. In the first
	 * condition && binds tighter than ||, so canned responses are off when the context flag is set
	 * and not FALSE, or when no canned response exists at all.
	 */
	private void initialize(Configuration globalConfig) {
		this.editorType = (globalConfig.getEditorType() == null) ? EditorType.WIKI
				: globalConfig.getEditorType();
		this.context = this.mailTemplateManager
				.resolveContext(getIssueObject());

		// no canned responses when the context disables them or none exist
		if (this.context != null
				&& this.context.getDisableCannedResponses() != null
				&& !Boolean.FALSE.equals(this.context
						.getDisableCannedResponses())
				|| !this.cannedResponseDao.exists()) {
			this.responseCategories = null;
		} else if (this.context != null
				&& !StringUtils.isBlank(this.context
						.getResponseCategories())) {
			// The context's own category list, split on commas without trimming, so spaces after
			// commas become part of a name.
			this.responseCategories = this.context
					.getResponseCategories().split(",");
		} else {
			// All categories plus "" for the unlabelled responses. The DAO's collection is
			// modified in place, so it must be mutable.
			Collection<String> categories = this.cannedResponseDao
					.getAllCategories();
			categories.add("");
			this.responseCategories = categories.toArray(new String[0]);
		}
		if ((this.context != null)
				&& (StringUtils.isNotBlank(this.context.getTemplateCategories()))) {
			// Left null when the context names no template categories.
			this.templateCategories = Arrays.asList(this.context.getTemplateCategories().split(","));
		}
	}

	/**
	 * Appends name=value, comma-separated, skipping an empty name. For example, sb "a=true" plus
	 * ("b", null) gives "a=true,b=".
	 */
	protected void buildOptions(StringBuffer sb, String name, String value) {
		if (StringUtils.isNotEmpty(name)) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(name).append("=").append(value == null ? "" : value);
		}
	}

	/**
	 * Builds the map stored in the options cookie. bypassComment is read by reflection only when
	 * allowed globally and is otherwise forced to "false". Recipient keys are joined with commas
	 * in HashMap order, so their order is not kept. To, Cc and Bcc are included only when not
	 * blank.
	 */
	protected Map<String, String> getSavedProperties() {
		Map<String, String> properties = new HashMap<String, String>();
		if (isBypassCommentAllowed()) {
			putBooleanProperty(properties, "bypassComment");
		} else {
			properties.put("bypassComment", Boolean.FALSE.toString());
		}
		properties.put("emailOptions", getOptions());
		if (recipientIndex != null && !recipientIndex.isEmpty()) {
			StringBuffer s = new StringBuffer();
			for (String r : recipientIndex.keySet()) {
				if (s.length() > 0) {
					s.append(",");
				}
				s.append(r);
			}
			properties.put("recipients", s.toString());
		}
		if (copyrecipientIndex != null && !copyrecipientIndex.isEmpty()) {
			StringBuffer s = new StringBuffer();
			for (String r : copyrecipientIndex.keySet()) {
				if (s.length() > 0) {
					s.append(",");
				}
				s.append(r);
			}
			properties.put("copyrecipients", s.toString());
		}
		if (blindcopyrecipientIndex != null && !blindcopyrecipientIndex.isEmpty()) {
			StringBuffer s = new StringBuffer();
			for (String r : blindcopyrecipientIndex.keySet()) {
				if (s.length() > 0) {
					s.append(",");
				}
				s.append(r);
			}
			properties.put("blindcopyrecipients", s.toString());
		}

		if (StringUtils.isNotBlank(getEmailIssueTo()))
			properties.put("emailIssueTo", getEmailIssueTo());
		if (StringUtils.isNotBlank(getEmailIssueCc()))
			properties.put("emailIssueCc", getEmailIssueCc());
		if (StringUtils.isNotBlank(getEmailIssueBcc()))
			properties.put("emailIssueBcc", getEmailIssueBcc());

		return properties;
	}

	@Override
	public String doDefault() throws Exception {
		return super.doDefault();
	}

	/**
	 * The global popup-group-picker setting chooses which wrapper class is used. Both wrap this
	 * action, so the definition reads the form's current state. A template is loaded only for a
	 * positive templateId; null or 0 sends without one.
	 */
	protected EmailDefinition toEmailDefinition(EmailSource emailSource) {
		EmailDefinitionImpl emailDefinition = configurationManager
				.getGlobalConfiguration().isPopupGroupPicker() ? new PopupGroupPickerSupport(
				userResolver, this) : new EmailDefinitionImpl(this);
		emailDefinition.getEmailOptions().setRichHtml(
				this.editorType.isSupportsHtml());
		emailDefinition.setSource(emailSource);
		if ((getTemplateId() != null) && (getTemplateId() > 0L)) {
			Template template = this.templateDao.getById(getTemplateId());
			emailDefinition.setEmailTemplate(template);
		}
		return emailDefinition;
	}

	/**
	 * Deletes the options cookie and reloads the view command for the same issue, so the form
	 * falls back to configured defaults.
	 */
	public String doResetSettings() throws Exception {
		new OptionsCookieHelper().delete(ServletActionContext.getRequest(),
				ServletActionContext.getResponse());
		return getRedirect("/secure/com.evbeno.jira.plugin.emailissue.action.EmailThisIssue!view.jspa?id="
				+ getIssueObject().getId());
	}

	/**
	 * Sends the email. The licence and send-permission checks redirect to the issue on failure.
	 * attachFiles must run before toEmailDefinition so that newly uploaded files are among the
	 * selected attachments. Any other exception becomes an error message, and any error returns
	 * "input", which execute maps to the form page. Success redirects to the requested transition,
	 * or else to the issue.
	 */
	@Override
	protected String doExecute() throws Exception {
		try {
			getIssueObject(); // Issue may be requested with id parameter
			if (!this.authorizer.authorize().isValid()) {
				logger.warn("EmailThisIssue licence is invalid. Contact us at info@vendor.example.");
				return getRedirect("/browse/" + getIssue().getString("key"));
			}
			if (!this.permissionChecker.isAllowedToSendIssueInEmail(
					getLoggedInUser(), getIssueObject()))
				return getRedirect("/browse/" + getIssue().getString("key"));

			attachFiles();

			EmailDefinition emailDefinition = toEmailDefinition(getSource());

			// send the mail
			emailSender.sendEmailWithUserEditedSubjectAsync(emailDefinition,
					getEmailIssueSubject(), getLoggedInUser());

			if (!configurationManager.getGlobalConfiguration()
					.isUserOptionsDisabled()) {
				OptionsCookieHelper cookieHelper = new OptionsCookieHelper();
				if (emailOptions != null && isSaveSettings()) {
					cookieHelper.set(getSavedProperties(),
							ServletActionContext.getRequest(),
							ServletActionContext.getResponse());
				}
			}

		} catch (IssuePermissionException e) {
			return redirectToSessionTimeoutPage();
		} catch (Exception e) {
			addErrorMessage(e.getMessage());
		}
		if (hasAnyErrors())
			return "input";
		if (StringUtils.isNotBlank(getTransitionId())) {
			String relativeTransitionUrl = this.constructTransitionUrl(getTransitionId());
			return getRedirect(relativeTransitionUrl);
		}
		return getRedirect("/browse/" + getIssue().getString("key"));
	}

	/**
	 * For example, issue id 10000 and transition "31" give
	 * "/WorkflowUIDispatcher.jspa?id=10000&action=31".
	 */
	private String constructTransitionUrl(String transitionId) {
		String url = "/WorkflowUIDispatcher.jspa?id=" + this.getIssueObject().getId() + "&action=" + transitionId;
		return url;
	}

	/**
	 * Same checks as doExecute, but it builds the email with the PREVIEW source and never sends
	 * it. initialize runs after building so the preview page has the context and categories.
	 * Exceptions are shown on the preview page rather than the form.
	 */
	public String doPreview() {
		try {
			getIssueObject(); // Issue may be requested with id parameter
			if (!this.authorizer.authorize().isValid()) {
				logger.warn("EmailThisIssue licence is invalid. Contact us at info@vendor.example.");
				return getRedirect("/browse/" + getIssue().getString("key"));
			}
			if (this.permissionChecker.isAllowedToSendIssueInEmail(
					getLoggedInUser(), getIssueObject())) {
				EmailDefinition emailDefinition = toEmailDefinition(EmailSource.PREVIEW);
				this.email = this.emailBuilder.buildEmail(emailDefinition,
						getEmailIssueSubject(), getLoggedInUser());
				initialize(configurationManager.getGlobalConfiguration());
				return "preview";
			}
			return getRedirect("/browse/" + getIssue().getString("key"));
		} catch (IssuePermissionException e) {
			return redirectToSessionTimeoutPage();
		} catch (Exception e) {
			addErrorMessage(e.getMessage());
			return "preview";
		}
	}

	/**
	 * Converts temporary upload ids into issue attachments through the
	 * TemporaryWebAttachmentManager, looked up at call time. A null or empty result gives an empty
	 * collection. Any failure is rethrown unchecked, and doExecute's catch turns it into an error
	 * message.
	 */
	@SuppressWarnings("rawtypes")
	private Collection<ChangeItemBean> convertTemporaryAttachmentsInJIRA64(
			String[] temporaryAttachmentIds) {
		Collection<ChangeItemBean> changeItemBeans = new ArrayList<ChangeItemBean>();
		try {
			AttachmentsBulkOperationResult changeItemBeansResult = ((TemporaryWebAttachmentManager) ComponentAccessor
					.getComponentOfType(TemporaryWebAttachmentManager.class))
					.convertTemporaryAttachments(this.getLoggedInUser(),
							this.getIssueObject(), new ArrayList(Arrays
									.asList(temporaryAttachmentIds)));
			if (changeItemBeansResult != null
					&& changeItemBeansResult.getResults() != null
					&& !changeItemBeansResult.getResults().isEmpty()) {
				changeItemBeans.addAll(changeItemBeansResult.getResults());
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return changeItemBeans;
	}

	/**
	 * Runs only when attachments are allowed and files were uploaded. The conversion is recorded
	 * as an ISSUE_UPDATED update with events dispatched. The new attachment ids, taken from each
	 * change item's "to" value, are then merged with the ids already selected; the set removes
	 * duplicates but loses order.
	 */
	@SuppressWarnings("rawtypes")
	private void attachFiles() {
		if (isAttachmentsAllowed()
				&& StringUtils.isNotBlank(this.getAttachedFiles())) {
			String[] temporaryAttachmentIds = this.getAttachedFiles().split(",");
			Collection<ChangeItemBean> changeItemBeans = convertTemporaryAttachmentsInJIRA64(temporaryAttachmentIds);
			IssueUpdateBean issueUpdateBean = new IssueUpdateBean(getIssue(),
					getIssue(), EventType.ISSUE_UPDATED_ID, getLoggedInUser());
			issueUpdateBean.setChangeItems(changeItemBeans);
			issueUpdateBean.setDispatchEvent(true);
			Map params = new HashMap();
			params.put("eventsource", "action"); // make this a normal issue update so that we get events
			issueUpdateBean.setParams(params);
			this.issueUpdater.doUpdate(issueUpdateBean, true);

			Set<String> attachmentIds = new HashSet<String>();
			if (this.getAttachments() != null)
				attachmentIds.addAll(Arrays.asList(this.getAttachments()));
			for (ChangeItemBean cib : changeItemBeans) {
				attachmentIds.add(cib.getTo());
			}
			this.setAttachments(attachmentIds.toArray(new String[0]));
		}
	}

	/**
	 * Returns -1 when the multipart size property is missing or not a number; Long.parseLong
	 * throws NumberFormatException for null too.
	 */
	public long getMaxSize() {
		long maxSize = -1L;
		try {
			maxSize = Long.parseLong(getApplicationProperties().getString(
					"webwork.multipart.maxSize"));
		} catch (NumberFormatException e) {
		}
		return maxSize;
	}

	/**
	 * Falls back to the default property value when none is set, and is true only for "asc" in any
	 * case.
	 */
	public boolean isIssueActionsOrderAscending() {
		String value = getApplicationProperties().getString(
				"jira.issue.actions.order");
		if (value == null) {
			value = getApplicationProperties().getDefaultString(
					"jira.issue.actions.order");
		}
		return "asc".equalsIgnoreCase(value);
	}

	/**
	 * Sizes of 0 or below, including the -1 from getMaxSize, show as "Unknown?".
	 */
	public String getMaxSizePretty() {
		long maxSize = getMaxSize();
		if (maxSize > 0L)
			return FileSize.format(maxSize);
		return "Unknown?";
	}

	/**
	 * For an anonymous user only the global attachments switch counts. A logged-in user also needs
	 * the issue to be editable and the CREATE_ATTACHMENTS permission.
	 */
	public boolean isAttachmentsAllowed() {
		boolean allowed = this.attachmentManager.attachmentsEnabled();
		if (getLoggedInUser() != null) {
			allowed = (allowed) && (getIssueManager().isEditable(getIssueObject(), getLoggedInUser()));
			allowed = (allowed)
					&& (getPermissionManager().hasPermission(
							ProjectPermissions.CREATE_ATTACHMENTS,
							getIssueObject(), getLoggedInUser()));
		}
		return allowed;
	}

	/**
	 * Reads a Boolean bean property by reflection; "bypassComment" goes through isBypassComment.
	 * Null is stored as "false". A failed read leaves the key out of the map.
	 */
	protected void putBooleanProperty(Map<String, String> properties,
			String propertyName) {
		try {
			Boolean b = (Boolean) PropertyUtils.getSimpleProperty(this,
					propertyName);
			properties.put(propertyName,
					b != null ? b.toString() : Boolean.FALSE.toString());
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Reverse of putBooleanProperty: only present keys are applied. Any value other than "true"
	 * (ignoring case) becomes false, and it is recorded in the options string. Failures are
	 * ignored.
	 */
	protected void getBooleanProperty(StringBuffer sb,
			Map<String, String> properties, String propertyName) {
		if (properties.containsKey(propertyName)) {
			try {
				Boolean value = Boolean.valueOf(properties.get(propertyName));
				PropertyUtils.setSimpleProperty(this, propertyName, value);
				buildOptions(sb, propertyName, value.toString());
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	public I18nHelper getI18n() {
		return i18n;
	}

	public String getEmailIssueTo() {
		return emailIssueTo;
	}

	public void setEmailIssueTo(String emailIssueTo) {
		this.emailIssueTo = emailIssueTo;
	}

	public String getEmailIssueCc() {
		return emailIssueCc;
	}

	public void setEmailIssueCc(String emailIssueCc) {
		this.emailIssueCc = emailIssueCc;
	}

	public String getEmailIssueBcc() {
		return emailIssueBcc;
	}

	public void setEmailIssueBcc(String emailIssueBcc) {
		this.emailIssueBcc = emailIssueBcc;
	}

	public String getEmailIssueSubject() {
		return emailIssueSubject;
	}

	public void setEmailIssueSubject(String emailIssueSubject) {
		this.emailIssueSubject = emailIssueSubject;
	}

	public String getEmailIssueBody() {
		return emailIssueBody;
	}

	public void setEmailIssueBody(String emailIssueBody) {
		this.emailIssueBody = emailIssueBody;
	}

	public String getSendEmailAction() {
		return sendEmailAction;
	}

	public void setSendEmailAction(String sendEmailAction) {
		this.sendEmailAction = sendEmailAction;
	}

	@Override
	public boolean isCommentVisibilityGroups() {
		return ComponentAccessor.getApplicationProperties().getOption(
				"jira.comment.level.visibility.groups");
	}

	/**
	 * The user's notification mimetype preference, defaulting to "html" when it is empty.
	 */
	public String getDefaultEmailFormat() {
		String defaultFormat = this.userPreferencesManager.getExtendedPreferences(
				this.getLoggedInUser()).getString("user.notifications.mimetype");
		return StringUtils.isEmpty(defaultFormat) ? "html" : defaultFormat;
	}

	/**
	 * Returns an array parallel to the selected ids, or null when none are selected. A non-numeric
	 * id throws NumberFormatException.
	 */
	public Attachment[] getAttachmentObjects() {
		Attachment[] attachments = (getAttachments() == null) ? null
				: new Attachment[getAttachments().length];
		for (int i = 0; (getAttachments() != null)
				&& (i < getAttachments().length); i++) {
			attachments[i] = attachmentManager.getAttachment(Long
					.parseLong(getAttachments()[i]));
		}

		return attachments;
	}

	/**
	 * Gives the page an empty list instead of null.
	 */
	public List getAttachmentList() {
		return (this.attachments == null) ? Collections.EMPTY_LIST : Arrays
				.asList(this.attachments);
	}

	public String[] getAttachments() {
		return this.attachments;
	}

	public void setAttachments(String[] attachmentIds) {
		this.attachments = attachmentIds;
	}

	/**
	 * False for anonymous users. Otherwise the USER_PICKER global permission is required.
	 */
	public boolean isHasBrowseUserPermission() {
		return (getLoggedInUser() != null)
				&& (this.globalPermissionManager.hasPermission(
						GlobalPermissionKey.USER_PICKER, getLoggedInUser()));
	}

	/**
	 * Applies the global configuration's field filter to the issue's custom fields. Without
	 * permission for the issue, the list is empty.
	 */
	public List<CustomField> getCustomFields() {
		try {
			List fields = CustomFieldUtil.filterFields(
					configurationManager.getGlobalConfiguration(),
					new ArrayList(this.customFieldManager
							.getCustomFieldObjects(getIssue())));
			return fields;
		} catch (IssuePermissionException e) {
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Removes fields that are not shown for this issue, have no value, or have an empty collection
	 * as value, and fields whose id is in the global comma-separated hidden list. That list is not
	 * trimmed, so "customfield_1, customfield_2" fails to hide the second field. Null entries
	 * stay.
	 */
	public List<CustomField> getDisplayedCustomFields() {
		try {
			List fields = new ArrayList(this.customFieldManager
					.getCustomFieldObjects(getIssue()));
			Configuration globalConfiguration = configurationManager
					.getGlobalConfiguration();
			Set hiddenFieldsFilter = (StringUtils.isBlank(globalConfiguration
					.getHiddenFields())) ? null : new HashSet(
					Arrays.asList(globalConfiguration.getHiddenFields().split(
							",")));
			for (Iterator it = fields.iterator(); it.hasNext();) {
				CustomField customField = (CustomField) it.next();
				if (customField != null) {
					Object value = getIssueObject().getCustomFieldValue(
							customField);
					if ((!customField.isShown(getIssueObject()))
							|| (value == null)
							|| (((value instanceof Collection)) && (((Collection) value)
									.isEmpty()))
							|| ((hiddenFieldsFilter != null) && (hiddenFieldsFilter
									.contains(customField.getId())))) {
						it.remove();
					}
				}
			}
			return fields;
		} catch (IssuePermissionException e) {
			return Collections.EMPTY_LIST;
		}
	}

	public String renderCustomField(CustomField customField) {
		if (customField == null) {
			return null;
		}
		FieldLayoutItem fli = this.fieldLayoutManager.getFieldLayout(
				getIssueObject()).getFieldLayoutItem(customField);
		return customField.getViewHtml(fli, this, getIssueObject());
	}

	/**
	 * Works on a copy so that excluding the globally configured roles leaves the manager's
	 * collection untouched; getGroups does the same for groups.
	 */
	public Collection<ProjectRole> getProjectRoles() {
		Collection<ProjectRole> roles = new ArrayList<ProjectRole>(
				projectRoleManager.getProjectRoles());
		GlobalConfigHelper.excludeRoles(
				configurationManager.getGlobalConfiguration(), roles);
		return roles;
	}

	public Collection<Group> getGroups() {
		Collection<Group> groups = new ArrayList<Group>(
				userResolver.getAllUserGroups());
		GlobalConfigHelper.excludeGroups(
				configurationManager.getGlobalConfiguration(), groups);
		return groups;
	}

	public Collection<String> getUserGroups() {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext()
				.getUser();
		if (user == null) {
			return Collections.EMPTY_LIST;
		}
		return this.groupManager.getGroupNamesForUser(user);
	}

	public Collection<ProjectRole> getUserRoles() {
		return this.projectRoleManager.getProjectRoles(getLoggedInUser(),
				getIssueObject().getProjectObject());
	}

	/**
	 * Comments visible to the user, sorted by CommentComparator and reversed unless Jira shows
	 * issue actions in ascending order.
	 */
	public Collection<Comment> getIssueComments() {
		List<Comment> comments = this.commentManager.getCommentsForUser(
				getIssueObject(), getLoggedInUser());
		Collections.sort(comments, new CommentComparator());
		if (!isIssueActionsOrderAscending()) {
			Collections.reverse(comments);
		}
		return comments;
	}

	public Configuration getGlobalProperties() {

		return configurationManager.getGlobalConfiguration();
	}

	public boolean isBypassComment() {
		return emailOptions.isBypassComment();
	}

	public void setBypassComment(boolean bypassComment) {
		emailOptions.setBypassComment(bypassComment);
	}

	/**
	 * Bypassing the comment is allowed only when the global setting equals 1. getSavedProperties
	 * relies on this before reading the user's choice.
	 */
	public boolean isBypassCommentAllowed() {
		return configurationManager.getGlobalConfiguration()
				.getBypassComment() == 1;
	}

	public boolean isBccEnabled() {
		return configurationManager.getGlobalConfiguration().isBccEnabled();
	}

	/**
	 * Fresh sorted copies of the index values in Recipient's natural order, so callers may change
	 * them without touching the selection.
	 */
	public List<Recipient> getRecipientObjects() {
		List<Recipient> recipients = new ArrayList<Recipient>(recipientIndex
				.values());
		Collections.sort(recipients);
		return recipients;
	}

	public List<Recipient> getCopyrecipientObjects() {
		List<Recipient> recipients = new ArrayList<Recipient>(
				copyrecipientIndex.values());
		Collections.sort(recipients);
		return recipients;
	}

	public List<Recipient> getBlindCopyrecipientObjects() {
		List<Recipient> recipients = new ArrayList<Recipient>(
				blindcopyrecipientIndex.values());
		Collections.sort(recipients);
		return recipients;
	}

	public String[] getRecipients() {
		return recipients;
	}

	/**
	 * Only the key-to-Recipient map is rebuilt from the submitted keys; the Cc and Bcc setters
	 * below work the same way.
	 */
	public void setRecipients(String[] recipients) {
		this.recipientIndex = buildRecipients(recipients);
	}

	public String[] getCopyrecipients() {
		return copyrecipients;
	}

	public void setCopyrecipients(String[] copyrecipients) {
		this.copyrecipientIndex = buildRecipients(copyrecipients);
	}

	public String[] getBlindcopyrecipients() {
		return blindcopyrecipients;
	}

	public void setBlindcopyrecipients(String[] blindcopyrecipients) {
		this.blindcopyrecipientIndex = buildRecipients(blindcopyrecipients);
	}

	public boolean isRecipientSelected(String key) {
		return recipientIndex.containsKey(key);
	}

	public boolean isCopyRecipientSelected(String key) {
		return copyrecipientIndex.containsKey(key);
	}

	public boolean isBlindCopyRecipientSelected(String key) {
		return blindcopyrecipientIndex.containsKey(key);
	}

	public Map<String, Recipient> buildRecipients(String[] recipientKeys) {
		return Recipient.buildRecipients(recipientKeys, customFieldManager,
				groupManager, projectRoleManager, i18n);
	}

	public TemplateIssue getTemplateIssue() {
		TemplateIssueFactory tif = (TemplateIssueFactory) ComponentAccessor
				.getComponentOfType(TemplateIssueFactory.class);
		return tif.getTemplateIssue(getIssueObject());
	}

	public String formatDate(Date date) {
		return (date == null) ? "" : dateTimeFormatter.format(date);
	}

	public RendererManager getRendererManager() {
		return rendererManager;
	}

	/**
	 * String form of the options, stored in the cookie under "emailOptions" and parsed back by
	 * setOptions.
	 */
	public String getOptions() {
		return emailOptions == null ? null : emailOptions.toString();
	}

	public void setOptions(String options) {
		this.emailOptions = new EmailOptions(options);
	}

	public EmailOptions getEmailOptions() {
		return emailOptions;
	}

	public boolean isSaveSettings() {
		return saveSettings;
	}

	public void setSaveSettings(boolean saveSettings) {
		this.saveSettings = saveSettings;
	}

	protected String redirectToSessionTimeoutPage() {
		return "sessionTimeout";
	}

	public String getAddAttachments() {
		throw new UnsupportedOperationException();
	}

	public boolean isUserOptionsEnabled() {
		return !this.configurationManager.getGlobalConfiguration()
				.isUserOptionsDisabled();
	}

	/**
	 * A new list on each call, so callers such as getThumbnailableAttachments may remove entries.
	 */
	public List<AttachmentInfo> getIssueAttachments() {
		ArrayList<AttachmentInfo> attachmentInfo = new ArrayList<AttachmentInfo>(
				AttachmentInfo.fromAttachments(
						getIssueObject().getAttachments(), dateTimeFormatter));
		return attachmentInfo;
	}

	public boolean isAddToWatchers() {
		return emailOptions.isAddToWatchers();
	}

	public void setAddToWatchers(boolean addToWatchers) {
		emailOptions.setAddToWatchers(addToWatchers);
	}

	public boolean isReplyToMe() {
		return emailOptions.isReplyToMe();
	}

	public void setReplyToMe(boolean replyToMe) {
		emailOptions.setReplyToMe(replyToMe);
	}

	public boolean isMailAsMe() {
		return emailOptions.isMailAsMe();
	}

	public void setMailAsMe(boolean mailAsMe) {
		emailOptions.setMailAsMe(mailAsMe);
	}

	public boolean isAddComments() {
		return emailOptions.isAddComments();
	}

	public void setAddComments(boolean addComments) {
		emailOptions.setAddComments(addComments);
	}

	public boolean isSuppressCommentEvent() {
		return emailOptions.isSuppressCommentEvent();
	}

	public void setSuppressCommentEvent(boolean suppressCommentEvent) {
		emailOptions.setSuppressCommentEvent(suppressCommentEvent);
	}

	public String getEmailFormat() {
		return emailOptions.getEmailFormat();
	}

	public void setEmailFormat(String emailFormat) {
		emailOptions.setEmailFormat(emailFormat);
	}

	public String getCommentVisibility() {
		return emailOptions.getCommentVisibility();
	}

	public void setCommentVisibility(String commentVisibility) {
		emailOptions.setCommentVisibility(commentVisibility);
	}

	public boolean isCommentVisibilitySelected(String cv) {
		return (getCommentVisibility() != null)
				&& (getCommentVisibility().equals(cv));
	}

	/**
	 * The form itself supplies no template object, Velocity context or triggering event;
	 * toEmailDefinition attaches the template chosen by templateId.
	 */
	public Template getEmailTemplate() {
		return null;
	}

	public Map<String, Object> getVelocityContext() {
		return Collections.EMPTY_MAP;
	}

	public IssueEvent getIssueEvent() {
		return null;
	}

	public Long getEventTypeId() {
		return configurationManager.getGlobalConfiguration().getEventId();
	}

	/**
	 * doValidation and doExecute build their definitions with this source; preview and resend pass
	 * their own.
	 */
	public EmailSource getSource() {
		return EmailSource.OPERATION;
	}

	public boolean isUserAllowedToCommentIssue() {
		return this.permissionManager.hasPermission(
				ProjectPermissions.ADD_COMMENTS, getIssueObject(),
				getLoggedInUser());
	}

	/**
	 * A blank category selects responses with no labels; otherwise the label must equal the
	 * category, passed as a bound parameter. Both are ordered by name.
	 */
	public Collection<CannedResponse> getResponses(String category) {
		List<CannedResponse> responses = new ArrayList<CannedResponse>();
		if (StringUtils.isBlank(category)) {
			responses
					.addAll(Arrays.asList(cannedResponseDao.filterAndOrder(
							"LABELS = '' OR LABELS IS NULL", "NAME ASC")));
		} else {
			responses.addAll(Arrays.asList(cannedResponseDao
					.filterAndOrder("LABELS = ?", "NAME ASC", category)));
		}
		return responses;
	}

	/**
	 * Falls back to the wiki renderer key when the issue's field layout has no comment item.
	 */
	public String getCommentRenderer() {
		FieldLayoutItem fyi = this.fieldLayoutManager.getFieldLayout(
				getIssueObject()).getFieldLayoutItem("comment");
		return (fyi != null) ? fyi.getRendererType() : Renderer.WIKI.getKey();
	}

	public String getComment() {
		return null;
	}

	public List<AttachmentInfo> getThumbnailableAttachments() {
		List<AttachmentInfo> thumbnailables = getIssueAttachments();
		for (Iterator<AttachmentInfo> it = thumbnailables.iterator(); it
				.hasNext();) {
			if (!it.next().isThumbnailable()) {
				it.remove();
			}
		}
		return thumbnailables;
	}

	private boolean isImageAttachment(Attachment attachment) {
		return (attachment != null)
				&& (attachment.getMimetype() != null)
				&& (attachment.getMimetype().startsWith("image/"));
	}

	public boolean isHasExternalRecipients() {
		return this.hasExternalRecipients;
	}

	public void setHasExternalRecipients(boolean externalRecips) {
		this.hasExternalRecipients = externalRecips;
	}

	public String getAttachedFiles() {
		return attachedFiles;
	}

	public void setAttachedFiles(String attachedFiles) {
		this.attachedFiles = attachedFiles;
	}

	public Comment getCommentObject() {
		return null;
	}

	/**
	 * False only when the User-Agent contains "MSIE 8" or "MSIE 9". A missing header counts as
	 * supported.
	 */
	public boolean isSupportsAjaxAttachments() {
		String ua = ActionContext.getRequest().getHeader("User-Agent");
		boolean isMSIE9 = (ua != null) && (ua.indexOf("MSIE 9") != -1);
		boolean isMSIE8 = (ua != null) && (ua.indexOf("MSIE 8") != -1);
		return (!isMSIE8) && (!isMSIE9);
	}

	public String[] getResponseCategories() {
		return this.responseCategories;
	}

	public SmartEmail getEmail() {
		return this.email;
	}

	public Long getTemplateId() {
		return this.templateId;
	}

	public void setTemplateId(Long integer) {
		this.templateId = integer;
	}

	/**
	 * Blank and "(no category)" both select unlabelled templates. The name-ordered query result is
	 * sorted again with Template.EntityComparator.
	 */
	public List<Template> getEmailTemplates(String category) {
		List<Template> templates = new LinkedList();
		if ((!StringUtils.isBlank(category))
				&& (!"(no category)".equals(category))) {
			templates.addAll(Arrays.asList(this.templateDao.filterAndOrder(
					"LABELS = ?", "NAME ASC", new Object[]{category})));
		} else {
			templates.addAll(Arrays.asList(this.templateDao.filterAndOrder(
					"LABELS = '' OR LABELS IS NULL", "NAME ASC", new Object[0])));
		}
		Collections.sort(templates, new Template.EntityComparator());
		return templates;
	}

	/**
	 * Falls back to a DefaultTemplate, so the page always gets a non-null template.
	 */
	public Template getEmailTemplateFromContext() {
		return (this.context != null) && (this.context.getTemplate() != null) ? this.context
				.getTemplate() : new DefaultTemplate();
	}

	public Collection<String> getTemplateCategories() {
		return this.templateCategories;
	}

	public Long getAuditId() {
		return this.auditId;
	}

	public void setAuditId(Long auditId) {
		this.auditId = auditId;
	}

	@Override
	public ApplicationUser getRemoteUser() {
		return getLoggedInUser();
	}

	public EditorType getEditorType() {
		return editorType;
	}

	/**
	 * Enums.valueOf is given WIKI as its fallback argument.
	 */
	public void setEditorTypeName(String editorTypeName) {
		this.editorType = Enums.valueOf(editorTypeName, EditorType.WIKI);
	}

	@Override
	public boolean isCustomerNotification() {
		return false;
	}

	public List<String> getFromAddresses() {
		return this.fromAddresses;
	}

	@Override
	public String getFromAddress() {
		return this.fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	/**
	 * Asks the transitioner for the issue's transitions, passing the property name
	 * "jeti.on.send.email.transition" and the value "true". Their ids are offered as transitionId
	 * choices for doExecute.
	 */
	public List<ActionDescriptor> getTransitions() {
		List<ActionDescriptor> transitions = this.issueTransitioner.getTransitions(getIssueObject(), "jeti.on.send.email.transition", "true");
		return transitions;
	}

	public String getTransitionId() {
		return this.transitionId;
	}

	public void setTransitionId(String transitionId) {
		this.transitionId = transitionId;
	}

}
