/*
 * Receives incoming mail for Jira and turns it into new issues or comments, while copying sender
 * and recipient addresses into custom fields, sending auto-replies, writing audit entries and
 * filtering attachments. handleMessage checks the licence first. It then wraps the supplied
 * MessageHandlerContext in an anonymous context whose createComment, createIssue and
 * createAttachment calls do this extra work around the original calls. Next it resolves a mail
 * handler context (AutoReplyParams), either from the configured project and issue type or from an
 * issue key found in the subject. With that context it picks a strategy-specific delegate; without
 * one it falls back to the superclass handler. The fields globalConfiguration and
 * mailHandlerParams are reset for every message and read by the callbacks and helpers. The
 * logged-in user, the externalEmailSender thread local and MailHandlerContext are set before
 * delegation and restored in the finally block. Failures are recorded through MailHandlerLogDao.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.service.util.ServiceUtils;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.mail.MailUtils;
import com.google.common.collect.Sets;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.EmailSource;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.converters.ConverterFactory;
import com.evbeno.jira.plugin.emailissue.converters.wiki.Attachment;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.AttachmentNameFilter;
import com.evbeno.jira.plugin.emailissue.entity.AttachmentNameFilterDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParamsDao;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.FieldContext;
import com.evbeno.jira.plugin.emailissue.entity.FieldContextDao;
import com.evbeno.jira.plugin.emailissue.entity.FieldRule;
import com.evbeno.jira.plugin.emailissue.entity.MD5Pattern;
import com.evbeno.jira.plugin.emailissue.entity.MD5PatternDao;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLog;
import com.evbeno.jira.plugin.emailissue.entity.MailHandlerLogDao;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.field.EmailFilterAction;
import com.evbeno.jira.plugin.emailissue.field.FieldContextProcessor;
import com.evbeno.jira.plugin.emailissue.mail.EmailBean;
import com.evbeno.jira.plugin.emailissue.mail.EmailSender;
import com.evbeno.jira.plugin.emailissue.operation.PermissionChecker;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;
import com.evbeno.jira.plugin.emailissue.template.MailTemplateManager;
import com.evbeno.jira.plugin.emailissue.template.Renderer;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.util.Base64Util;
import com.evbeno.jira.plugin.emailissue.util.CollectionUtils;
import com.evbeno.jira.plugin.emailissue.util.MD5Util;
import com.evbeno.jira.plugin.emailissue.util.StringUtil;
import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;
import com.opensymphony.util.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * When no delegate is chosen for a message, the inherited create-or-comment handling runs with the
 * wrapped context, so the same callbacks apply on both paths.
 */
public class EmailThisIssueMailHandler extends
		CreateOrCommentHandler implements MessageHandler, JETIMailHandler
{

	private static Logger logger = Logger
			.getLogger(EmailThisIssueMailHandler.class);

	private Authorizer authorizer;

	private EmailSender emailSender;

	private CustomFieldManager customFieldManager;

	private MessageUserProcessor messageUserProcessor;

	private IssueFactory issueFactory;

	private ConfigurationManager configurationManager;

	private final FieldLayoutManager fieldLayoutManager;

	private JiraAuthenticationContext authenticationContext;


	private AutoReplyParamsDao autoReplyParamsDao;

	private IssueManager issueManager;

	private WatcherManager watcherManager;

	private final AuditLogDao auditLogDao;


	/**
	 * Kept from init so that each delegate created per message can be initialised with the same
	 * collector.
	 */
	private MessageHandlerErrorCollector messageHandlerErrorCollection;

	/**
	 * Handler parameters from init, passed unchanged to every delegate built in
	 * createAndInitMailHandlerDelegate.
	 */
	private Map<String, String> params;

	private final ProjectManager projectManager;

	/**
	 * Reset to null at the start of every handleMessage call and then resolved from the project
	 * and issue type. createComment reads it to suppress comments under CREATE_OR_LOGEMAIL, and
	 * createMailHandlerLog writes a log only while it is non-null.
	 */
	private AutoReplyParams mailHandlerParams;

	private final MD5PatternDao md5PatternDao;

	private final AttachmentNameFilterDao attachmentNameFilterDao;

	private final CommentManager commentManager;

	private final IssueSearcher issueSearcher;

	private final IssueLinkManager issueLinkManager;

	private final EventTypeManager eventTypeManager;

	private final IssueEventManager issueEventManager;

	private final IssueTransitioner issueTransitioner;

	private final RendererManager rendererManager;

	private final FieldContextProcessor fieldContextProcessor;

	private final FieldContextDao fieldContextDao;

	private final MailTemplateManager mailTemplateManager;

	private final ActiveObjects ao;

	private final UserResolver userResolver;

	private final MailHandlerLogDao mailHandlerLogDao;

	/**
	 * Reloaded at the start of every handleMessage call. It supplies the sanitize flag, the sender
	 * blacklist, the attachment size threshold, the Outlook blank-line setting and the auto-reply
	 * options.
	 */
	private Configuration globalConfiguration;

	private final ServiceDeskManager serviceDeskManager;

	private final PermissionChecker permissionChecker;

	/**
	 * Callers treat a null result as "no context" and then skip all field, recipient, audit and
	 * auto-reply work for that issue.
	 */
	private AutoReplyParams resolveAutoReplyContexts( Issue issue )
	{
		return autoReplyParamsDao.resolveMailHandlerContext( issue );
	}

	/**
	 * Holds the first sender address only while a message is being handled on this thread, and
	 * only when no sender maps to a Jira user; otherwise it holds null. The finally block in
	 * handleMessage clears it again.
	 */
	public static final ThreadLocal<String> externalEmailSender = new ThreadLocal<>();


	/**
	 * Stores the injected collaborators only; params and the error collector arrive later through
	 * init, which must run before any delegate is created.
	 */
	public EmailThisIssueMailHandler( AuditLogDao auditLogDao,
									  ProjectManager projectManager,
									  WatcherManager watcherManager, IssueManager issueManager,
									  AutoReplyParamsDao autoReplyParamsDao,
									  JiraAuthenticationContext authenticationContext,
									  ConfigurationManager configurationManager,
									  IssueFactory issueFactory, MessageUserProcessor messageUserProcessor,
									  CustomFieldManager customFieldManager, EmailSender emailSender,
									  Authorizer authorizer, FieldLayoutManager fieldLayoutManager,
									  MD5PatternDao md5PatternDao, AttachmentNameFilterDao attachmentNameFilterDao,
									  IssueSearcher issueSearcher, IssueLinkManager issueLinkManager,
									  EventTypeManager eventTypeManager, IssueEventManager issueEventManager,
									  IssueTransitioner issueTransitioner, RendererManager rendererManager, FieldContextProcessor fieldContextProcessor,
									  FieldContextDao fieldContextDao, MailTemplateManager mailTemplateManager, ActiveObjects ao,
									  UserResolver userResolver, MailHandlerLogDao mailHandlerLogDao, ServiceDeskManager serviceDeskManager,
									  CommentManager commentManager, PermissionChecker permissionChecker)
	{
		this.auditLogDao = auditLogDao;

		this.projectManager = projectManager;
		this.watcherManager = watcherManager;
		this.issueManager = issueManager;

		this.autoReplyParamsDao = autoReplyParamsDao;

		this.authenticationContext = authenticationContext;

		this.configurationManager = configurationManager;
		this.issueFactory = issueFactory;
		this.messageUserProcessor = messageUserProcessor;
		this.customFieldManager = customFieldManager;
		this.emailSender = emailSender;
		this.authorizer = authorizer;
		this.fieldLayoutManager = fieldLayoutManager;
		this.md5PatternDao = md5PatternDao;
		this.attachmentNameFilterDao = attachmentNameFilterDao;
		this.issueLinkManager = issueLinkManager;
		this.issueSearcher = issueSearcher;
		this.eventTypeManager = eventTypeManager;
		this.issueEventManager = issueEventManager;
		this.issueTransitioner = issueTransitioner;
		this.rendererManager = rendererManager;
		this.fieldContextProcessor = fieldContextProcessor;
		this.fieldContextDao = fieldContextDao;
		this.mailTemplateManager = mailTemplateManager;
		this.ao = ao;
		this.userResolver = userResolver;
		this.mailHandlerLogDao = mailHandlerLogDao;

		this.serviceDeskManager = serviceDeskManager;

		this.commentManager = commentManager;

		this.permissionChecker = permissionChecker;
	}

	@Override
	public void init( Map<String, String> params,
					  MessageHandlerErrorCollector messageHandlerErrorCollector )
	{
		// The superclass reads the same params (for example projectKey and issueType), so it is
		// initialised before the copies are kept here.
		super.init( params, messageHandlerErrorCollector );

		this.params = params;
		this.messageHandlerErrorCollection = messageHandlerErrorCollector;
	}

	private MessageHandler createAndInitMailHandlerDelegate( AutoReplyParams mailHandlerParams )
	{
		// A context with no processing strategy is handled as CREATE_OR_COMMENT.
		AutoReplyParams.ProcessingType pt = mailHandlerParams.getProcessingStrategy() == null ?
				AutoReplyParams.ProcessingType.CREATE_OR_COMMENT : mailHandlerParams.getProcessingStrategy();

		// The strategy constant builds the handler, and it is initialised here with the stored
		// params, so init must already have been called on this handler.
		MessageHandler delegate = pt.getMailHandler( mailHandlerParams, issueLinkManager, issueSearcher,
				fieldContextProcessor, mailTemplateManager, issueTransitioner, ao);
		delegate.init( params, messageHandlerErrorCollection );
		return delegate;
	}

	@Override
	public boolean handleMessage( Message message, MessageHandlerContext context )
			throws MessagingException
	{
		// An invalid licence stops processing before any configuration or sender lookup. The
		// anonymous context captures validLicense, so inside its callbacks the value is always
		// true.
		final boolean validLicense = authorizer.authorize().isValid();

		if ( !validLicense )
		{
			logger.warn( "EmailThisIssue licence is invalid. Contact us at support@plugin-vendor.example." );
			return false;
		}
		// Both fields are per-message state, refreshed here so that nothing leaks from the
		// previous message.
		globalConfiguration = configurationManager.getGlobalConfiguration();
		mailHandlerParams = null;

		HashSet<String> senderEmailAddressesInLowerCase =
				MailUtil.getSendersInLowerCase(message);
		// filterForUsers removes matched addresses from its argument, so it gets a copy and
		// senderEmailAddressesInLowerCase keeps every sender for the blacklist-free steps, audit
		// log and auto-reply.
		HashSet<ApplicationUser> senderUsers =
				filterForUsers(new HashSet<String>( senderEmailAddressesInLowerCase) );

		// The context records the affected issue, the added comment, the audit entry and
		// attachment names. Its inner context is replaced right below with the intercepting
		// wrapper.
		final IssueSupportingMessageHandlerContext mhc = new IssueSupportingMessageHandlerContext(null, message);

		// Wraps the original context to hook into comment, issue and attachment creation
		mhc.setContext( new MessageHandlerContext()
		{
			@Override
			public ApplicationUser createUser( final String username,
											   final String password, final String email,
											   final String fullname, final Integer userEventType )
					throws PermissionException, CreateException
			{
				return context.createUser( username, password, email, fullname, userEventType );
			}

			@Override
			public Comment createComment( final Issue issue,
										  final ApplicationUser remoteUser, String commentBody,
										  final boolean toCreateIssue )
			{
				Comment newComment = null;

				// A blank body creates no comment at all and skips every side effect, including
				// the audit entry and auto-reply.
				if (StringUtils.isBlank(commentBody) || StringUtils.isWhitespace(commentBody)) {
					return null;
				}
				// The auto-reply receives the body as it arrived, before rendering, the Outlook
				// fix, the "commented by" prefix and sanitising.
				String originalCommentBody = commentBody;
				try
				{
					AutoReplyParams autoReplyParams = resolveAutoReplyContexts( issue );

					if ( validLicense && autoReplyParams != null )
					{
						// The configured exclusion text is lowercased and split on CRLF, one entry
						// per line. For example "Addr1\r\nADDR2" becomes {"addr1","addr2"}.
						Set<String> excludeEmails = StringUtils.isNotBlank( autoReplyParams.getExcludeEmailsRegex() )
								? new HashSet<String>( Arrays.asList( autoReplyParams.getExcludeEmailsRegex().toLowerCase().split( "\r\n" ) ) )
								: new HashSet<String>();

						// A copy is passed because saveSenderInField removes excluded and
						// already-stored addresses from the set it receives.
						boolean issueChanged = saveSenderInField( message, issue, remoteUser, autoReplyParams,
								new HashSet<String>( senderEmailAddressesInLowerCase ), excludeEmails );

						// The TO and CC address sets are read fresh from the message for each
						// callback.
						HashSet<String> recipientEmailAddresses =
								MailUtil.getEmailAddresses(message, Message.RecipientType.TO);
						HashSet<String> copyRecipientEmailAddresses =
								MailUtil.getEmailAddresses(message, Message.RecipientType.CC);
						// Jira users among the recipients are resolved only when they will become
						// watchers or when the configured user field exists.
						boolean handleUserRecipients = mustHandlerUserRecipients( autoReplyParams );
						// filterForUsers removes matched addresses from recipientEmailAddresses
						// and copyRecipientEmailAddresses. So when user recipients are handled,
						// the address fields below and the audit log receive only addresses that
						// belong to no Jira user.
						HashSet<ApplicationUser> recipientUsers = handleUserRecipients ?
								filterForUsers( recipientEmailAddresses )
								:
								new HashSet<ApplicationUser>();
						HashSet<ApplicationUser> copyRecipientUsers = handleUserRecipients ?
								filterForUsers( copyRecipientEmailAddresses )
								:
								new HashSet<ApplicationUser>();

						// Change flags are OR-ed together so that a single updateIssue call covers
						// every field written in this callback.
						issueChanged |= saveRecipients( issue,
								recipientEmailAddresses, autoReplyParams, autoReplyParams.getRecipientFieldId(), excludeEmails );
						issueChanged |= saveRecipients( issue,
								copyRecipientEmailAddresses, autoReplyParams, autoReplyParams.getCopyRecipientFieldId(), excludeEmails );

						// TO and CC users are merged into one set; from here on recipientUsers
						// also holds the CC users.
						recipientUsers.addAll( copyRecipientUsers );

						if ( handleUserRecipients && !recipientUsers.isEmpty() )
							issueChanged |= handleUserRecipients( issue, autoReplyParams, recipientUsers );

						if ( Boolean.TRUE.equals( autoReplyParams.getInitializeIssueFields() ) )
						{
							issueChanged |= initializeIssueFields( (MutableIssue)issue, message, FieldRule.FieldRuleType.UPDATE);
						}

						// Field changes are stored before the comment is created, without
						// dispatching an event or sending mail. A failure is logged and the
						// comment is still created.
						if ( issueChanged && issue instanceof MutableIssue )
						{
							try {
								issueManager.updateIssue( remoteUser,(MutableIssue) issue, EventDispatchOption.DO_NOT_DISPATCH, false);
							} catch (final Exception e) {
								logger.error( e.getMessage(), e );
							}
						}

						// The renderer of the comment field decides whether the plain body from
						// the superclass or the message's rich-text content becomes the comment.
						Renderer commentRenderer = getFieldRenderer( issue, "comment");

						// Fetched for every renderer because the audit log stores this content
						// even when the comment uses plain text.
						String richTextEmailContent = retrieveRichTextContent( issue, message, commentRenderer );

						// Text renderer or an immutable issue: the plain body is kept, and only
						// the Outlook blank-line fix may change it. For example "a\r\n\r\nb"
						// becomes "a\r\nb".
						if ( commentRenderer == Renderer.TEXT || ! ( issue instanceof MutableIssue ) )
						{
							if ( Boolean.TRUE.equals( globalConfiguration.isFixOutlookBlankLine() ) )
							{
								// Special handling of messages coming from Outlook, which sends out email as text, but creating one blank line for line break
								// by sending "\r\n\r\n"
								if ( isSentFromOutlook( message ) && issue instanceof MutableIssue && commentBody != null )
								{
									commentBody = commentBody.replace( "\r\n\r\n", "\r\n" );
								}
							}
						}
						else
						{
							// For rich renderers the comment body is replaced by the message's
							// rich content, cut to Jira's text limit and tidied.
							commentBody = truncateIfExceedingLimits( richTextEmailContent, true );
							if ( StringUtils.isNotBlank(autoReplyParams.getSplitregex() ) )
							{
								// Each CRLF-separated line of the configured split setting is
								// passed to splitMailBody as a separate expression.
								String splitregex[] = autoReplyParams.getSplitregex().split( "\r\n" );
								commentBody = RichTextMailUtils.splitMailBody( commentBody, splitregex, true );
							}

							if ( commentRenderer == Renderer.WIKI )
							{

								List<Attachment> attachments = MailUtil.getAttachments( message );
								// The converter receives the message attachments together with the
								// HTML, and its markup replaces the body.
								commentBody = ConverterFactory.createHtmlToWikiMarkupConverter( attachments )
										.convert( commentBody );

								try
								{
									// Each non-empty attachment is base64-encoded and passed with
									// its content id and type to base64Img, which returns the
									// updated HTML. Only richTextEmailContent, used for the audit
									// log, changes; the comment body does not.
									for ( Attachment attachment : attachments )
									{
										if ( attachment.getContents() != null && attachment.getContents().length > 0 )
										{
											richTextEmailContent = RichTextMailUtils.base64Img(
													Base64Util.base64Encode( attachment.getContents() ),
													attachment.getContentId(),
													attachment.getContentType(),
													richTextEmailContent );
										}
									}
								}
								catch (Exception e)
								{
									log.error( e.getMessage(), e );
								}

							}
						}

						// The comment is prefixed with the i18n "commented by" text and the first
						// sender address in two cases. One is when the acting user's address is
						// not among the senders; the other is when that user lacks ADD_COMMENTS on
						// the project. Which sender counts as first depends on HashSet iteration
						// order.
						if ( remoteUser != null && remoteUser.getEmailAddress() != null &&
								! senderEmailAddressesInLowerCase.isEmpty() &&
								( !senderEmailAddressesInLowerCase.contains( remoteUser.getEmailAddress().toLowerCase() )
										|| !permissionManager.hasPermission( ProjectPermissions.ADD_COMMENTS, issue.getProjectObject(), remoteUser ) ) ) {
							commentBody = getI18nBean().getText( "viewissue.comment.commentedby", senderEmailAddressesInLowerCase.iterator().next(), "" ) +  ": \n" + (commentBody == null ? "" : commentBody);
						}

						commentBody = sanitizeText(commentBody);

						// Under the CREATE_OR_LOGEMAIL strategy no comment is created, but the
						// audit entry below is still written.
						if (mailHandlerParams == null || mailHandlerParams.getProcessingStrategy() != AutoReplyParams.ProcessingType.CREATE_OR_LOGEMAIL)
							newComment = context.createComment( issue, remoteUser, commentBody, toCreateIssue );

						try
						{
							// The auto-reply uses the comment template. Any failure is logged and
							// does not undo the comment already created.
							if ( autoReplyParams.getCommentTemplate() != null )
							{
								sendAutoReply( issue, remoteUser, new HashSet<String>( senderEmailAddressesInLowerCase ),
										autoReplyParams.getCommentTemplate(), originalCommentBody);
							}
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}

						// The entry is stored on mhc so that handleMessage can add the attachment
						// names to it once the delegate finishes.
						createEmailLog( mhc, message.getSubject(), richTextEmailContent, remoteUser, issue,
								senderEmailAddressesInLowerCase, senderUsers, recipientEmailAddresses, recipientUsers,
								copyRecipientEmailAddresses, copyRecipientUsers, AuditLogEntry.EmailType.INCOMING_COMMENT );

					} // if validLicense && autoReplyParams != null
				} catch (final Exception e) {
					logger.error( e.getMessage(), e );
				}

				// Fallback for a missing context, an exception before creation, or a null result
				// from the main path. The comment is then created from commentBody in whatever
				// state it reached, again subject to the CREATE_OR_LOGEMAIL rule.
				if ( newComment == null && ( mailHandlerParams == null || mailHandlerParams.getProcessingStrategy() != AutoReplyParams.ProcessingType.CREATE_OR_LOGEMAIL ) )
				{
					commentBody = sanitizeText(commentBody);
					newComment = context.createComment( issue, remoteUser, commentBody, toCreateIssue );
				}
				return newComment;
			}

			@Override
			public Issue createIssue( final ApplicationUser remoteUser,
									  final Issue issue ) throws CreateException
			{
				// Defaults let the code after the try run when no context exists or an exception
				// interrupted it: empty sets and no user-recipient handling.
				AutoReplyParams autoReplyParams = null;
				HashSet<String> recipientEmailAddresses = new HashSet<String>();
				HashSet<String> copyRecipientEmailAddresses = new HashSet<String>();
				HashSet<ApplicationUser> recipientUsers = new HashSet<ApplicationUser>();
				HashSet<ApplicationUser> copyRecipientUsers = new HashSet<ApplicationUser>();
				boolean handleUserRecipients = false;
				// Resolved before the try, so a failure here reaches the caller instead of being
				// logged.
				Renderer descriptionRenderer = getFieldRenderer( issue, "description");
				String richTextEmailContent = null;
				try
				{
					autoReplyParams = resolveAutoReplyContexts( issue );

					if ( validLicense && autoReplyParams != null )
					{
						richTextEmailContent = retrieveRichTextContent( issue, message, descriptionRenderer );

						Set<String> excludeEmails = StringUtils.isNotBlank( autoReplyParams.getExcludeEmailsRegex() )
								? new HashSet<String>( Arrays.asList( autoReplyParams.getExcludeEmailsRegex().toLowerCase().split( "\r\n" ) ) )
								: new HashSet<String>();

						// The return value is ignored because the issue is not stored yet; the
						// field values go in with the creation call.
						saveSenderInField( message, issue, remoteUser, autoReplyParams,
								new HashSet<String>( senderEmailAddressesInLowerCase ), excludeEmails );

						recipientEmailAddresses =
								MailUtil.getEmailAddresses(message, Message.RecipientType.TO);
						copyRecipientEmailAddresses =
								MailUtil.getEmailAddresses(message, Message.RecipientType.CC);

						handleUserRecipients = mustHandlerUserRecipients( autoReplyParams );
						recipientUsers = handleUserRecipients ?
								filterForUsers( recipientEmailAddresses )
								:
								new HashSet<ApplicationUser>();
						copyRecipientUsers = handleUserRecipients ?
								filterForUsers( copyRecipientEmailAddresses )
								:
								new HashSet<ApplicationUser>();

						// These calls run after filterForUsers has removed user addresses from the
						// same sets.
						saveRecipients( issue, recipientEmailAddresses, autoReplyParams,
								autoReplyParams.getRecipientFieldId(), excludeEmails );
						saveRecipients( issue,
								copyRecipientEmailAddresses, autoReplyParams,
								autoReplyParams.getCopyRecipientFieldId(), excludeEmails );

						// With the rich-editor renderer the description is the rich content
						// itself, cut to the limit and tidied.
						if ( descriptionRenderer == Renderer.JEDITOR && issue instanceof MutableIssue )
						{
							String truncatedDescription = truncateIfExceedingLimits( richTextEmailContent, true );
							( (MutableIssue) issue ).setDescription( truncatedDescription );
						}
						else if ( descriptionRenderer == Renderer.WIKI && issue instanceof MutableIssue )
						{
							String truncatedDescription = truncateIfExceedingLimits( richTextEmailContent, true );
							final List<Attachment> attachments = MailUtil.getAttachments( message );
							String wikiMarkup = ConverterFactory.createHtmlToWikiMarkupConverter( attachments )
												.convert( truncatedDescription );

							if ( Boolean.TRUE.equals( globalConfiguration.isFixOutlookBlankLine() ) )
							{
								// Special handling of messages coming from Outlook, which sends out email as text, but creating one blank line for line break
								// by sending "\r\n\r\n"
								if ( isSentFromOutlook( message ) && issue instanceof MutableIssue && wikiMarkup != null )
								{
									wikiMarkup = wikiMarkup.replace( "\r\n\r\n", "\r\n" );
								}
							}

							( (MutableIssue) issue).setDescription( wikiMarkup );

							try
							{
								// Same image embedding as for comments; only the audit copy of the
								// content changes.
								for ( Attachment attachment : attachments )
								{
									if ( attachment.getContents() != null && attachment.getContents().length > 0 )
									{
										richTextEmailContent = RichTextMailUtils.base64Img(
												Base64Util.base64Encode(attachment.getContents()),
												attachment.getContentId(),
												attachment.getContentType(),
												richTextEmailContent );
									}
								}
							}
							catch (Exception e)
							{
								log.error( e.getMessage(), e );
							}
						}

						// Applied to every renderer, including plain text, without HTML tidying.
						// The cast below assumes a MutableIssue.
						String desc = truncateIfExceedingLimits( issue.getDescription(), false );

						( (MutableIssue) issue ).setDescription(desc);

						// Field rules of type SET run on the new issue before it is stored, so
						// their values are saved with it.
						if ( Boolean.TRUE.equals( autoReplyParams.getInitializeIssueFields() ) )
						{
							logger.debug("Starting to initialize fields");
							initializeIssueFields((MutableIssue)issue, message, FieldRule.FieldRuleType.SET);
						}

					} // if validLicense && autoReplyParams != null
				} catch (final Exception e) {
					logger.error(e.getMessage(), e);
				}

				( (MutableIssue) issue).setDescription( sanitizeText(issue.getDescription()) );
				( (MutableIssue) issue).setSummary( sanitizeText(issue.getSummary()) );

				HashSet<ApplicationUser> recipU = new HashSet<ApplicationUser>( recipientUsers );
				recipU.addAll( copyRecipientUsers );
				// Writing to the multi-user field has to happen before creation so the value is
				// stored with the issue. Watchers need a stored issue and are added after creation
				// instead.
				if ( handleUserRecipients && !autoReplyParams.isUserRecipientsAsWatchers()
						&& autoReplyParams.getUserRecipientFieldId() != null && !recipU.isEmpty() ) {
					handleUserRecipients( issue, autoReplyParams, recipU );
				}

				// The original context performs the actual creation; the steps after it need the
				// stored issue and its id.
				final Issue createdIssue = context.createIssue( remoteUser, issue );

				logger.debug("Issue has been created: "+createdIssue);

				if ( createdIssue != null && createdIssue.getId() != null ) {
					// the issue may have been created due to create or comment
					try
					{
						if ( validLicense && autoReplyParams != null )
						{
							boolean issueChanged = false;

							if ( Boolean.TRUE.equals( autoReplyParams.getInitializeIssueFields() ) )
							{
								logger.debug("Starting to initialize fields");
								initializeIssueFields((MutableIssue)issue, message, FieldRule.FieldRuleType.SET);
							}

							// The audit entry references the created issue and is kept on mhc for
							// the attachment names added later.
							createEmailLog( mhc, message.getSubject(), richTextEmailContent, remoteUser, createdIssue,
									senderEmailAddressesInLowerCase, senderUsers, recipientEmailAddresses, recipientUsers,
									copyRecipientEmailAddresses, copyRecipientUsers, AuditLogEntry.EmailType.INCOMING_ISSUE );

							try
							{
								// New issues use the issue template, and no comment text is
								// passed. Only MessagingException is caught here; other exceptions
								// reach the outer catch and skip the watcher step.
								if ( autoReplyParams.getTemplate() != null )
								{
									sendAutoReply( createdIssue, remoteUser,
											new HashSet<String>( senderEmailAddressesInLowerCase ),
											autoReplyParams.getTemplate(), null);
								}
							}
							catch (final MessagingException e)
							{
								logger.error( e.getMessage(), e );
							}

							// Watchers are added only after creation because the stored issue is
							// required.
							if ( handleUserRecipients && autoReplyParams.isUserRecipientsAsWatchers()
									&& !recipU.isEmpty() ) {
								issueChanged = handleUserRecipients( createdIssue, autoReplyParams, recipU );
							}

							if ( issueChanged && createdIssue instanceof MutableIssue )
							{
								try {
									issueManager.updateIssue( remoteUser,(MutableIssue) createdIssue, EventDispatchOption.DO_NOT_DISPATCH, false );
								} catch (final Exception e) {
									logger.error( e.getMessage(), e );
								}
							}
						}
					} catch (final Exception e) {
						logger.error( e.getMessage(), e );
					}

				}

				return createdIssue;
			}

			@Override
			public ChangeItemBean createAttachment( final File file,
													final String filename, final String contentType,
													final ApplicationUser remoteUser, final Issue issue ) throws AttachmentException {
				try
				{
					// A null file is logged with size -1.
					log.info("context.createAttachment: "+filename+", " + (file != null ? file.length() : -1) );

					Long fileSizeThresholdInKB = globalConfiguration.getFileSizeThreshold();
					if ( filename != null )
					{
						// Any stored regex that fully matches the filename drops the attachment
						// without creating it. For example, a regex such as image\d+\.png drops
						// image001.png.
						AttachmentNameFilter[] nameFilters = attachmentNameFilterDao.findAll();
						for ( AttachmentNameFilter nameFilter : nameFilters )
						{
							if ( filename.matches(nameFilter.getRegex()) )
							{
								return null;
							}
						}
					}

					// A null threshold means every file goes through the MD5 check. With a
					// threshold of 50 KB, files up to 51200 bytes are checked, and a 60000-byte
					// file skips the check and is created at once.
					if ( fileSizeThresholdInKB == null || file.length() <= 1024 * fileSizeThresholdInKB )
					{
						final String md5OfNewAttachment = MD5Util.md5Hex(file);

						// The file's MD5 hex is compared case-insensitively with each non-blank
						// stored pattern; one match drops the attachment.
						final MD5Pattern[] md5patterns = md5PatternDao.findAll();

						for (final MD5Pattern md5: md5patterns) {
							if (StringUtils.isNotBlank(md5.getPattern()) && md5.getPattern().equalsIgnoreCase(md5OfNewAttachment)) {
								log.info("context.createAttachment: attachment filtered out by md5");
								return null;
							}
						}
					}
					else
					{
						log.info("context.createAttachment: attachment bypasses md5");

						return context.createAttachment( file, filename, contentType, remoteUser, issue );
					}
				} catch ( final Exception e ) {
					logger.error( e.getMessage(), e );
				}
				log.info("context.createAttachment: attachment passed md5 and being created");

				return context.createAttachment( file, filename, contentType, remoteUser, issue );

			}

			@Override
			public boolean isRealRun()
			{
				return context.isRealRun();
			}

			@Override
			public MessageHandlerExecutionMonitor getMonitor()
			{
				return context.getMonitor();
			}

		} );

		// Only the first sender returned by MailUtils.getSenders is compared against the
		// blacklist. A match rejects the message through the monitor and returns false.
		final List<String> senders = MailUtils.getSenders( message );

		if ( isSenderBlacklisted( senders.isEmpty() ? null : senders.get(0) ) ) {
			final String error = "Message rejected due to blacklisted sender: "+senders;
			context.getMonitor().warning( error );
			context.getMonitor().messageRejected(message, error);
			return false;
		}

		// Saved so that the finally block can restore the caller's user after processing as a
		// sender.
		ApplicationUser currentUser = authenticationContext.getLoggedInUser();

		try
		{
			try
			{
				if ( !senderUsers.isEmpty() )
				{
					// With several matched senders, which one becomes the logged-in user depends
					// on HashSet iteration order.
					ApplicationUser firstSender = senderUsers.iterator().next();
					authenticationContext.setLoggedInUser( firstSender );
				}
			}
			catch (Exception e) {
				logger.error( e.getMessage(), e );
			}

			MessageHandler delegate = null;

			// A context and delegate are resolved only when the handler has both a project key and
			// an issue type configured; otherwise the superclass handles the message.
			if ( StringUtils.isNotBlank( projectKey ) && StringUtils.isNotBlank( issueType ) )
			{
				Issue issueRelatedToMessage = ServiceUtils.findIssueObjectInString( message.getSubject() );

				// issueType is compared with the issue type id. When the issue named in the
				// subject lies in another project or has another type, that issue's own context is
				// looked up.
				if ( issueRelatedToMessage != null &&
						( !issueRelatedToMessage.getProjectObject().getKey().equalsIgnoreCase( projectKey ) ||
								!issueRelatedToMessage.getIssueTypeId().equalsIgnoreCase( issueType ) ) )
				{
					// The issue referenced in the subject belongs to another project or issue type,
					// so the mail handler context of that issue is used
					mailHandlerParams = autoReplyParamsDao
							.resolveMailHandlerContext(issueRelatedToMessage.getProjectId(),
									Long.valueOf(Long.parseLong(issueRelatedToMessage.getIssueTypeId())));
				}

				Project affectedProject = null;
				String affectedIssueType = null;
				// The referenced issue's project and type drive filtering only when its context
				// was found. Otherwise the configured project and type are used, even if the
				// subject names an issue elsewhere.
				if ( mailHandlerParams != null && issueRelatedToMessage != null )
				{
					affectedProject = issueRelatedToMessage.getProjectObject();
					affectedIssueType = issueRelatedToMessage.getIssueTypeId();
				}
				else
				{
					affectedProject = projectManager.getProjectObjByKey( projectKey);
					affectedIssueType = issueType;
					if ( affectedProject != null )
					{
						// issueType must be a numeric id; a non-numeric value raises
						// NumberFormatException, which the outer catch handles.
						mailHandlerParams = autoReplyParamsDao
								.resolveMailHandlerContext( affectedProject.getId(),
										Long.valueOf(Long.parseLong(issueType)));
					}
				}

				if ( mailHandlerParams != null )
				{
					// If the same DAO that createMailHandlerLog writes to already holds this
					// message for this context, the message is skipped and reported as not
					// handled.
					if ( mailHandlerLogDao.exists( message, mailHandlerParams ) )
					{
						logger.warn("Mail Message appears to be in Mail Handler Log, processing skips it now.");
						return false;
					}
					// A non-null filter action is executed, and the message then gets no further
					// processing.
					if ( Boolean.TRUE.equals( mailHandlerParams.isFilterEmails() ) )
					{
						EmailFilterAction action = filterEmail(message, affectedProject.getId(), Long.parseLong(affectedIssueType));
						if ( action != null )
						{
							action.doAction( message );
							return false;
						}
					}

					delegate = createAndInitMailHandlerDelegate( mailHandlerParams );
				}
			}

			// Set to the first sender address only when no sender maps to a Jira user. With no
			// senders at all it is set to null.
			if ( ! senderEmailAddressesInLowerCase.isEmpty() )
			{
                externalEmailSender.set( senderUsers.isEmpty() ?  senderEmailAddressesInLowerCase.iterator().next() : null );
			}
			else
			{
				externalEmailSender.set( null );
			}

			// The handler sees the proxy, while transitions and the failure log below use the
			// original message.
			final Message messageProxy = new MessageProxy(message);

			// Made available to other code for the duration of this call and cleared in finally.
			MailHandlerContext.setCurrentContext( mailHandlerParams );

			final boolean result = delegate != null ? delegate.handleMessage(messageProxy, mhc) : super.handleMessage(messageProxy, mhc);

			// Follow-up steps run only when the handler reports success and an issue was recorded
			// on mhc.
			if ( result && mhc.getIssueAffected() != null )
			{
				// The context is resolved again from the affected issue, which may differ from
				// mailHandlerParams when a comment went to another project.
				AutoReplyParams params = resolveAutoReplyContexts( mhc.getIssueAffected() );

				if (params != null && Boolean.TRUE.equals( params.isExecuteTransition() ) )
				{
					transitionIssue(mhc.getIssueAffected(), message );
				}

				// Attachment names collected on mhc during processing are joined into the audit
				// entry, for example "a.pdf, b.png".
				if (mhc.getAuditLogEntry() != null && !mhc.getAttachmentNames().isEmpty())
				{
					mhc.getAuditLogEntry().setAttachments( StringUtils.join( mhc.getAttachmentNames(), ", ") );
					auditLogDao.update( mhc.getAuditLogEntry() );
				}
			}
			return result;
		}
		catch ( final Exception e )
		{
			// The failure is logged and recorded in the mail handler log. The method returns true
			// only when mhc holds neither a comment nor an affected issue.
			logger.error( e.getMessage(), e );
			createMailHandlerLog( message, mhc, e );
			return (mhc.getCommentAdded() == null && mhc.getIssueAffected() == null);
		}
		finally {
			MailHandlerContext.setCurrentContext( null );
			authenticationContext.setLoggedInUser( currentUser );
            externalEmailSender.set( null );
		}
	}

	/**
	 * Writes nothing unless a mail handler context was resolved for this message. Any error while
	 * building the entry is logged and never propagates into handleMessage's catch.
	 */
	private void createMailHandlerLog(final Message message, final IssueSupportingMessageHandlerContext mhc, final Exception e) {
		try
		{
			if ( message != null && mailHandlerParams != null )
			{
				MailHandlerLog mailHandlerLog = mailHandlerLogDao.create();

				mailHandlerLog.setCc(
						StringUtils.join( MailUtil.getEmailAddresses(message, Message.RecipientType.CC ), "," ) );

				mailHandlerLog.setRecipients(
						StringUtils.join( MailUtil.getEmailAddresses(message, Message.RecipientType.TO ), "," ) );

				if ( message instanceof MimeMessage )
				{
					mailHandlerLog.setContentEncoding( ((MimeMessage) message).getEncoding() );
					mailHandlerLog.setContentId( ((MimeMessage) message).getContentID() );
					mailHandlerLog.setMessageId( ( (MimeMessage) message).getMessageID() );
				}

				logger.info( "Mail log: contnet attributes set" );

				// The body is converted from plain text to HTML before sanitising, and the stack
				// trace below is treated the same way.
				String body = TextUtils.plainTextToHtml( MailUtils.getBody( message ) );
				String sanitizedBody = sanitizeText(body);
				mailHandlerLog.setEmailBody( sanitizedBody );

				String sanitizedSubject = sanitizeText(message.getSubject());
				mailHandlerLog.setEmailSubject( sanitizedSubject );

				mailHandlerLog.setFlags( null );

				if ( message.getFrom() != null && message.getFrom().length > 0
						&& message.getFrom()[0] instanceof InternetAddress )
				{
					String emailAddress = ( (InternetAddress) message.getFrom()[0] ).getAddress();
					mailHandlerLog.setFromAddress( emailAddress != null ? emailAddress.toLowerCase() : null );
					mailHandlerLog.setFromName( ( (InternetAddress) message.getFrom()[0] ).getPersonal() );
				}
				logger.info( "Mail log: effected issue: "+mhc.getIssueAffected() );
				// Issue id, key and summary are stored only when processing reached an affected
				// issue before failing.
				if (mhc != null && mhc.getIssueAffected() != null)
				{
					mailHandlerLog.setIssueId( mhc.getIssueAffected().getId() );
					mailHandlerLog.setIssueKey( mhc.getIssueAffected().getKey() );
					mailHandlerLog.setIssueSummary( mhc.getIssueAffected().getSummary() );
				}
				logger.info( "Mail log: issue set" );

				mailHandlerLog.setMailHandlerContext( mailHandlerParams );
				mailHandlerLog.setProcessedDate( new Date() );
				mailHandlerLog.setReceivedDate( message.getReceivedDate() );
				mailHandlerLog.setSentDate( message.getSentDate() );
				logger.info( "Mail log: dates set" );

				String error = TextUtils.plainTextToHtml( ExceptionUtils.getFullStackTrace( e ) );
				String sanitizedError = sanitizeText(error);
				mailHandlerLog.setErrorTrace( sanitizedError );
				logger.info( "Mail log: error trace set: "+error.length());

				mailHandlerLogDao.update( mailHandlerLog );

				logger.info( "Mail log: saved" );

			}
		}
		catch (Exception ex )
		{
			logger.info("Mail log: error");
			logger.error( ex.getMessage(), ex );
		}
	}

	/**
	 * Returns null, meaning "keep processing", when the project or issue type is missing, or when
	 * no field context exists for them.
	 */
	private EmailFilterAction filterEmail(final Message message, final Long projectId, final Long issueTypeId) throws MessagingException
	{
		EmailFilterAction action = null;
		if ( projectId != null && issueTypeId != null )
		{
			final FieldContext fieldContext = fieldContextDao.resolve( projectId, issueTypeId );
			if ( fieldContext != null )
			{
				// The processor sees a sanitised copy of the body and subject; the message itself
				// is not changed.
				final EmailBean emailBean = new EmailBean(message);
				emailBean.setBody( sanitizeText(emailBean.getBody()) );
				emailBean.setSubject( sanitizeText(emailBean.getSubject()) );
				action = fieldContextProcessor.filterEmail( fieldContext, emailBean );
			}
		}
		return action;
	}

	/**
	 * Field-rule transitions run first and their failure is only logged. The issueTransitioner
	 * call sits outside the try, so its exceptions reach handleMessage's catch.
	 */
	private void transitionIssue( Issue issue, Message message )
	{
		try
		{
			final FieldContext fieldContext = fieldContextDao.resolve( issue );

			if ( fieldContext != null )
			{
				logger.debug("Context found for transitioning issue via field rules");

				final EmailBean emailBean = new EmailBean(message);
				emailBean.setBody( sanitizeText(emailBean.getBody()) );
				emailBean.setSubject( sanitizeText(emailBean.getSubject()) );
				fieldContextProcessor.transitionIssue( fieldContext, issue, emailBean, getDefaultReporter() );
			}
		}
		catch (Exception e)
		{
			logger.warn( "Execution of transitions failed (email is processed regardless of this problem): "+e.getMessage(), e );
		}
		issueTransitioner.transitionIssue( issue, getDefaultReporter() );
	}
	/**
	 * Returns true only when the field processor reports a change. A missing field context or any
	 * failure gives false, and the mail is still processed.
	 */
	private boolean initializeIssueFields( MutableIssue issue, Message message, FieldRule.FieldRuleType fieldRuleType ) throws MessagingException
	{
		boolean issueChanged = false;
		try
		{
			final FieldContext fieldContext = fieldContextDao.resolve( issue );
			if ( fieldContext != null )
			{
				logger.debug("Context found for field initialization");
				final EmailBean emailBean = new EmailBean(message);
				emailBean.setBody( sanitizeText(emailBean.getBody()) );
				emailBean.setSubject( sanitizeText(emailBean.getSubject()) );
				issueChanged = fieldContextProcessor.initializeIssueFields( fieldContext, issue, emailBean, fieldRuleType );
			}
		}
		catch (Exception e)
		{
			logger.warn( "Issue field initialization failed (email is processed regardless of this problem): "+e.getMessage(), e);
		}
		return issueChanged;
	}
	/**
	 * Outlook is assumed when MailUtil.hasHeader finds X-Mailer with Outlook, or finds the
	 * X-MS-Has-Attach header on its own.
	 */
	private boolean isSentFromOutlook( final Message message ) throws MessagingException
	{
		return MailUtil.hasHeader( message, "X-Mailer", "Outlook" ) || MailUtil.hasHeader( message, "X-MS-Has-Attach" );
	}
	/**
	 * The blacklist holds one regex per CRLF-separated line, and String.matches requires a full,
	 * case-sensitive match. For example, the line .*noreply.* matches any sender containing
	 * noreply. A null sender or an empty list is never blacklisted.
	 */
	private boolean isSenderBlacklisted( final String sender ) throws MessagingException
	{
		String blacklist = globalConfiguration.getSenderBlacklist();
		final String [] blacklistRegexes = StringUtils.isNotBlank( blacklist ) ? blacklist.split( "\r\n" ) : new String[]{};
		if ( sender != null && blacklistRegexes != null && blacklistRegexes.length > 0 )
		{
			for ( String regex : blacklistRegexes )
			{
				if ( sender.matches( regex ) )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Falls back to WIKI when the field has no layout item or its renderer key matches none of the
	 * three known ones.
	 */
	private Renderer getFieldRenderer( Issue issue, String field)
	{
		final FieldLayoutItem fli = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem(field);
		Renderer renderer = Renderer.WIKI;
		if (fli != null)
		{
			if (Renderer.JEDITOR.getKey().equalsIgnoreCase(fli.getRendererType()))
			{
				renderer = Renderer.JEDITOR;
			}
			else if (Renderer.TEXT.getKey().equalsIgnoreCase(fli.getRendererType())) {
				renderer = Renderer.TEXT;
			}
			else if (Renderer.WIKI.getKey().equalsIgnoreCase(fli.getRendererType())) {
				renderer = Renderer.WIKI;
			}
		}
		return renderer;
	}

	private String retrieveRichTextContent( Issue issue, Message message, Renderer fieldRenderer ) throws MessagingException
	{
		return RichTextMailUtils.getRichTextContent( issue, message, fieldRenderer );
	}

	/**
	 * In watcher mode each recipient who may view the issue starts watching, and the method
	 * returns false. In field mode the recipients are merged into the multi-user field and the
	 * method returns true. The caller's set is modified: users already in the field are removed
	 * from it.
	 */
	private boolean handleUserRecipients( Issue issue, AutoReplyParams autoReplyParams, HashSet<ApplicationUser> recipientUsers )
	{
		if ( autoReplyParams.isUserRecipientsAsWatchers() )
		{
			for ( ApplicationUser watcher : recipientUsers )
			{
				if ( permissionChecker.isAllowedToViewIssue(watcher, issue) )
				{
					watcherManager.startWatching(watcher, issue);
				}
			}
		}
		else
		{
			if ( issue instanceof MutableIssue )
			{
				MutableIssue mutableIssue = (MutableIssue) issue;
				CustomField multiUserField = customFieldManager.getCustomFieldObject(
						autoReplyParams.getUserRecipientFieldId()
				);
				if ( multiUserField != null )
				{
					Collection<ApplicationUser> currentUsersInField =
							(Collection<ApplicationUser>) mutableIssue.getCustomFieldValue( multiUserField );
					if ( currentUsersInField == null )
					{
						// An empty field takes the recipient set itself as its new value.
						currentUsersInField = recipientUsers;
					}
					else
					{
						recipientUsers.removeAll( currentUsersInField );
						currentUsersInField.addAll( recipientUsers );
					}
					mutableIssue.setCustomFieldValue( multiUserField, currentUsersInField );
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True in watcher mode, or when the configured user field id resolves to an existing custom
	 * field.
	 */
	private boolean mustHandlerUserRecipients( AutoReplyParams autoReplyParams )
	{
		return autoReplyParams.isUserRecipientsAsWatchers()
				||
				autoReplyParams.getUserRecipientFieldId() != null &&
						customFieldManager.getCustomFieldObject(autoReplyParams.getUserRecipientFieldId()) != null;
	}

	private void createEmailLog( IssueSupportingMessageHandlerContext context, String subject, String body,
								 ApplicationUser user, Issue issue,
								 HashSet<String> senderEmailAddresses,
								 HashSet<ApplicationUser> senderUsers,
								 HashSet<String> recipientEmailAddresses,
								 HashSet<ApplicationUser> recipientUsers,
								 HashSet<String> copyRecipientEmailAddresses,
								 HashSet<ApplicationUser> copyRecipientUsers,
								 AuditLogEntry.EmailType type )
	{
		// To and CC each combine the plain addresses with the addresses of the matched users.
		final String to = join( recipientEmailAddresses, recipientUsers );
		final String cc = join( copyRecipientEmailAddresses, copyRecipientUsers );
		// The sender address and the sender's display name are both taken as the first element of
		// separate sets, so they need not belong to the same person.
		String fromEmail =
				senderEmailAddresses != null && ! senderEmailAddresses.isEmpty() ?
						senderEmailAddresses.iterator().next() : null;
		String fromName =
				senderUsers != null && ! senderUsers.isEmpty() ?
						senderUsers.iterator().next().getDisplayName() : null;
		String attachments = null;
		AuditLogEntry auditLogEntry = auditLogDao.create( user, issue, subject, body,
				fromEmail, fromName, to, cc, null, null, false,
				false, false, attachments, null, null, false, type);
		context.setAuditLogEntry(auditLogEntry);
	}

	/**
	 * Plain addresses come first, then user addresses, all separated by ", ". For example,
	 * addresses {"addr1"} and one user with "addr2" give "addr1, addr2". A user with no address
	 * appends "null".
	 */
	protected String join(
						  HashSet<String> emailAddresses,
						  HashSet<ApplicationUser> users )
	{
		final StringBuilder result = new StringBuilder(StringUtils.join(emailAddresses, ", "));
		final Iterator<ApplicationUser> it = users.iterator();
		while (it.hasNext()) {
			if (it.hasNext() && result.length() > 0) {
				result.append(", ");
			}
			final ApplicationUser u = it.next();
			result.append(u.getEmailAddress());
		}
		return result.toString();
	}

	/**
	 * For each address, collects the resolved users whose lowercased address is in the input set.
	 * It then removes those addresses from the argument itself. For example, {"addr1","addr2"}
	 * where only addr1 belongs to a user returns that user and leaves {"addr2"}.
	 */
	protected HashSet<ApplicationUser> filterForUsers( HashSet<String> emailAddressesInLowerCase )
	{
		HashSet<String> userEmailAddressesInLowerCase = new HashSet<String>();
		HashSet<ApplicationUser> users = new HashSet<ApplicationUser>();
		if ( emailAddressesInLowerCase != null )
		{
			for ( String emailAddressInLowerCase : emailAddressesInLowerCase )
			{
				for ( ApplicationUser user : userResolver.getUsersByEmail(emailAddressInLowerCase) )
				{
					String email =
							user != null && user.getEmailAddress() != null ? user.getEmailAddress().toLowerCase() : null;

					if ( email != null && emailAddressesInLowerCase.contains( email ) )
					{
						users.add(user);
						userEmailAddressesInLowerCase.add(email);
					}
				}
			}
			emailAddressesInLowerCase.removeAll( userEmailAddressesInLowerCase );
		}
		return users;
	}

	/**
	 * The recipient lists stay empty. The senders are passed as a comma-joined string in the
	 * definition, and sending is asynchronous, with errors only logged. comment is null for new
	 * issues and holds the original body for comments.
	 */
	private void sendAutoReply( final Issue issue, final ApplicationUser user,
								final HashSet<String> senderEmailAddresses,
								final Template template, final String comment) throws MessagingException
	{
		if (template == null)
		{
			return;
		}
		final List<Recipient> recipients = Collections.EMPTY_LIST;
		final List<Recipient> copyRecipients = Collections.EMPTY_LIST;
		final String senders = StringUtils.join( senderEmailAddresses, "," );

		final EmailOptions emailOptions = new EmailOptions( globalConfiguration );
		final EmailDefinitionImpl def = new EmailDefinitionImpl(issue, recipients,
				copyRecipients, Collections.EMPTY_LIST, emailOptions, "", "",
				user, senders, "", "", authenticationContext.getI18nHelper(), globalConfiguration.getEventId(),
				EmailSource.AUTOREPLY);
		def.setEmailTemplate( template == null ? null : template );
		def.setComment( comment );

		try
		{
			emailSender.sendEmailAsync( def, user );
		} catch (final Exception e) {
			logger.error( e.getMessage(), e );
		}
	}

	/**
	 * Mutates senderEmailAddresses by removing excluded addresses, addresses already in the field
	 * and the reporter's address. In watcher mode it returns false at once when the reporter is
	 * one of the senders. The result covers only the sender address field; the sender name field
	 * may change without affecting it.
	 */
	private boolean saveSenderInField( Message message, Issue issue, ApplicationUser user, AutoReplyParams autoReplyParams, HashSet<String> senderEmailAddresses,
									   Set<String> excludeEmails)
	{

		final String reporterEmail = issue != null && issue.getReporter() != null ? issue.getReporter().getEmailAddress() : "";

		if ( autoReplyParams.isUserRecipientsAsWatchers()
				&&
				senderEmailAddresses.contains( reporterEmail.toLowerCase() ) )
		{
			return false;
		}

		boolean fieldChanged = false;

		CollectionUtils.removeAllIgnoreCase( senderEmailAddresses, excludeEmails );

		if ( issue instanceof MutableIssue )
		{
			final MutableIssue mutableIssue = (MutableIssue)issue;
			try {
				if (autoReplyParams != null && autoReplyParams.getSenderFieldId() != null
						&& message != null && message.getFrom() != null && ! senderEmailAddresses.isEmpty() )
				{
					final List<CustomField> fields = customFieldManager.getCustomFieldObjects(mutableIssue);
					for ( CustomField cf : fields )
					{
						if (cf.getIdAsLong().equals(autoReplyParams.getSenderFieldId()))
						{
							String currentValue = (String)mutableIssue.getCustomFieldValue(cf);
							if (StringUtils.isNotBlank(currentValue))
							{
								currentValue = currentValue.toLowerCase();
								// The stored value is split on commas with optional surrounding
								// whitespace, so "addr1 , addr2" yields both addresses.
								final Set<String> currentValueAddresses = new HashSet<String>(Arrays.asList(currentValue.split("\\s*,\\s*")));
								for (final Iterator<String> it = senderEmailAddresses.iterator(); it.hasNext(); ) {
									final String senderEmail = it.next();
									if ( currentValueAddresses.contains(senderEmail.toLowerCase()) || reporterEmail.equalsIgnoreCase(senderEmail) ) {
										it.remove();
									}
								}
							}
							if (!senderEmailAddresses.isEmpty())
							{
								fieldChanged = true;
								boolean multilineText = cf.getCustomFieldType() instanceof TextAreaCFType;
								currentValue = StringUtils.isBlank(currentValue) ? "" : currentValue;
								final StringBuilder newValue = new StringBuilder(currentValue);
								for (final String senderEmailAddress: senderEmailAddresses)
								{
									// text field can accept only 255 characters
									if ( multilineText || newValue.length()+senderEmailAddress.length()+1 <= 255 )
									{
										if (newValue.length() > 0) {
											newValue.append(",");
										}
										newValue.append(senderEmailAddress);
									} else {
										break;
									}
								}
								// The whole value, including older entries, is written in lower
								// case.
								mutableIssue.setCustomFieldValue(cf, newValue.toString().toLowerCase());
							}
							break;
						}
					}
				}
				// The sender's display name is appended only when no existing comma-separated
				// entry equals it ignoring case, and it keeps its original case.
				if (autoReplyParams != null && autoReplyParams.getSenderNameFieldId() != null
						&& message != null && message.getFrom() != null && message.getFrom().length > 0
						&& message.getFrom()[0] instanceof InternetAddress && StringUtils.isNotBlank( ( (InternetAddress) message.getFrom()[0] ).getPersonal() ) )
				{
					final String personal = ( (InternetAddress) message.getFrom()[0] ).getPersonal().toLowerCase();
					final String personalOriginal = ( (InternetAddress) message.getFrom()[0] ).getPersonal();

					final CustomField senderNameField = customFieldManager.getCustomFieldObject( autoReplyParams.getSenderNameFieldId() );

					if ( senderNameField != null )
					{
						String currentNamesValue = (String) issue.getCustomFieldValue( senderNameField );
						if ( StringUtils.isNotBlank( currentNamesValue ) )
						{
							Set<String> currentNames = new HashSet<String>( Arrays.asList( currentNamesValue.toLowerCase().split("\\s*,\\s*") ) );
							if ( ! currentNames.contains( personal ) )
							{
								currentNamesValue = currentNamesValue + "," + personalOriginal;
								mutableIssue.setCustomFieldValue( senderNameField, currentNamesValue );
							}
						}
						else
						{
							mutableIssue.setCustomFieldValue( senderNameField, personalOriginal );
						}
					}
				}
			} catch ( MessagingException ex )
			{
				logger.error( ex.getMessage(), ex );
			}
		}
		return fieldChanged;
	}

	/**
	 * Works on a copy, so the caller's set is not changed apart from the removal of excluded
	 * addresses from that copy. Returns true only when the new value differs from the old one
	 * ignoring case.
	 */
	protected boolean saveRecipients( final Issue issue,
									  final HashSet<String> emailAddresses, final AutoReplyParams autoReplyParams,
									  final Long fieldId, Set<String> excludeEmails )
	{
		boolean fieldChanged = false;

		if ( issue instanceof MutableIssue )
		{
			final MutableIssue mutableIssue = (MutableIssue)issue;

			Set<String> emailAddressesToSave = new HashSet<String>(emailAddresses);

			CollectionUtils.removeAllIgnoreCase(emailAddressesToSave, excludeEmails);

			try {

				if (autoReplyParams != null && fieldId != null && ! emailAddressesToSave.isEmpty() )
				{
					final List<CustomField> fields = customFieldManager.getCustomFieldObjects(mutableIssue);
					for ( CustomField cf : fields )
					{
						if (cf.getIdAsLong().equals(fieldId))
						{

							String currentValue = (String)mutableIssue.getCustomFieldValue(cf);
							String newValue = currentValue;
							boolean multilineText = cf.getCustomFieldType() instanceof TextAreaCFType;

							for (final String emailAddress: emailAddressesToSave)
							{
								// Each address is merged into the value built so far. In a
								// single-line field the loop stops at the first merge longer than
								// 255 characters, and later addresses are not tried.
								String tempValue = StringUtil.merge(newValue, Sets.newHashSet(emailAddress), ",");
								// text field can accept only 255 characters
								if ( !multilineText && tempValue.length() > 255 )
									break;

								newValue = tempValue;
							}

							if (newValue != null && !newValue.equalsIgnoreCase(currentValue))
							{
								fieldChanged = true;
								mutableIssue.setCustomFieldValue(cf, newValue.toLowerCase());
							}
							break;
						}
					}
				}
			} catch (Exception e)
			{
				logger.error( e.getMessage(), e );
			}
		}

		return fieldChanged;
	}

	/**
	 * The limit comes from the jira.text.field.character.limit application property. A missing or
	 * non-numeric value raises NumberFormatException in Long.parseLong and leaves the text
	 * untouched. Only positive limits apply.
	 */
	protected String truncateIfExceedingLimits( final String value, boolean richText )
	{
		String truncatedValue = value;
		try
		{
			final Long maxSize =
					Long.parseLong( applicationProperties.getString( "jira.text.field.character.limit" ) );

			if (maxSize != null && maxSize > 0 && truncatedValue != null && truncatedValue.length() > maxSize)
			{
				truncatedValue = truncatedValue.substring(0, maxSize.intValue());
				if ( richText )
				{
					// A cut that ends exactly on "<" gets a space added before tidying. For
					// example, "<b>x</b><i>" cut to 9 characters ends in "<" and becomes
					// "<b>x</b>< ".
					if (truncatedValue.endsWith("<"))
					{
						truncatedValue = truncatedValue + " ";
					}
					truncatedValue = RichTextMailUtils.tidyHtml(truncatedValue);
				}
			}
		}
		catch (final NumberFormatException e) {
			// no truncation
		}
		return truncatedValue;
	}

	/**
	 * The text changes only when the global sanitize flag is TRUE; a null flag returns the input
	 * unchanged.
	 */
	private String sanitizeText( String s )
	{
		if ( Boolean.TRUE.equals( globalConfiguration.getSanitizeEmails() ) )
		{
			return StringUtil.sanitize(s);
		}
		return s;
	}
}
