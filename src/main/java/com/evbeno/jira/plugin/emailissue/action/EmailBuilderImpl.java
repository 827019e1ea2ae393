/*
 * Builds and sends issue emails by resolving To, Cc and Bcc recipients through a chain of
 * recipient filters, rendering body and subject from a template and a shared context map, and
 * assembling a SmartEmail with sender, reply-to, inline images and attachments. sendEmail goes
 * through sendEmailWithUserEditedSubject, which threads the message against the issue and sends
 * it. Unless the source is TEST, it then writes an audit entry, may add a comment, updates
 * watchers and the user recipient field, and fires a configured event. The public buildEmail runs
 * the same recipient and context steps but returns the message unsent. Both paths share the
 * protected buildEmail, which writes "rawEmailBody" into the context map that createAuditLog later
 * reads.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.core.ofbiz.util.OFBizPropertyUtils;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.event.issue.DefaultIssueEventBundle;
import com.atlassian.jira.event.issue.DelegatingJiraIssueEvent;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.issue.IssueEventBundle;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.issue.JiraIssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.mail.JiraMailThreader;
import com.atlassian.jira.mail.util.MailAttachmentsManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.velocity.VelocityManager;
import com.evbeno.jira.plugin.emailissue.attachment.AttachmentContentProviderDirectory;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.converters.ConverterFactory;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskCustomerAndEmailAddressRecipientFilter;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskInternalCommentRecipientFilter;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.entity.Context;
import com.evbeno.jira.plugin.emailissue.entity.ContextDao;
import com.evbeno.jira.plugin.emailissue.entity.DefaultTemplate;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.handler.EmailThisIssueMailHandler;
import com.evbeno.jira.plugin.emailissue.handler.RichTextMailUtils;
import com.evbeno.jira.plugin.emailissue.mail.SmartEmail;
import com.evbeno.jira.plugin.emailissue.operation.PermissionChecker;
import com.evbeno.jira.plugin.emailissue.template.EmailTemplateTheme;
import com.evbeno.jira.plugin.emailissue.template.ImageURIResolver;
import com.evbeno.jira.plugin.emailissue.template.MailTemplateManager;
import com.evbeno.jira.plugin.emailissue.template.RawFieldRendererImpl;
import com.evbeno.jira.plugin.emailissue.template.Renderer;
import com.evbeno.jira.plugin.emailissue.template.TemplateRenderer;
import com.evbeno.jira.plugin.emailissue.util.AnonymousUser;
import com.evbeno.jira.plugin.emailissue.util.CollectionUtils;
import com.evbeno.jira.plugin.emailissue.util.StringUtil;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;
import com.evbeno.jira.plugin.versionkit.AppVersionManager;
import com.evbeno.jira.plugin.versionkit.AppVersionManagerImpl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.DataSource;
import javax.annotation.Nonnull;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * Holds only injected collaborators, which no shown method reassigns after construction; per-email
 * state travels in the EmailDefinition and in the context map that each send or build call creates
 * and hands from method to method.
 */
public class EmailBuilderImpl implements EmailBuilder {

    private static transient Logger logger = Logger.getLogger(EmailBuilderImpl.class);

    /**
     * MessageFormat pattern where {0} is the base URL, {1} the issue key and {2} the comment id;
     * {2} appears twice, once as the focusedCommentId query value and once as the anchor. For key
     * ABC-1 and id 10200 the link opens browse/ABC-1 with focusedCommentId=10200 and anchor
     * comment-10200. The pattern contains no single quotes, so MessageFormat quoting rules do not
     * alter it.
     */
    private static final String COMMENT_PERMALINK = "<a href=\"{0}/browse/{1}?focusedCommentId={2}&page=com.atlassian.jira.plugin.system.issuetabpanels:comment-tabpanel#comment-{2}\">[Please click here to read the comment]</a>";

    private UserResolver userResolver;

    private MailTemplateManager mailTemplateManager;

    private CommentManager commentManager;

    private ApplicationProperties applicationProperties;

    /**
     * Jira's own application properties, separate from the SAL ApplicationProperties above; in
     * this class they are read only for the "jira.email.fromheader.format" sender-name pattern.
     */
    private final com.atlassian.jira.config.properties.ApplicationProperties jiraApplicationProperties;

    private RendererManager rendererManager;

    private WatcherManager watcherManager;

    private EventTypeManager eventTypeManager;

    private IssueEventManager issueEventManager;

    private UserPreferencesManager userPreferencesManager;

    private ContextDao contextDao;

    private ConfigurationManager configurationManager;

    private ProjectRoleManager projectRoleManager;

    private GroupManager groupManager;

    private UserManager userManager;

    private final DateTimeFormatterFactory dateTimeFormatterFactory;

    private final TemplateRenderer templateRenderer;

    private final CustomFieldManager customFieldManager;

    private final IssueManager issueManager;

    private AttachmentContentProviderDirectory attachmentContentProviderDirectory;

    private AuditLogDao auditLogDao;

    private final PermissionManager permissionManager;

    private final PermissionChecker permissionChecker;

    private final FieldLayoutManager fieldLayoutManager;

    private final JiraAuthenticationContext jac;

    private final UserPropertyManager userPropertyManager;

    private final ServiceDeskManager serviceDeskManager;

    private final VelocityManager velocityManager;

    private AppVersionManager appVersionManager;

    private final IssueTransitioner issueTransitioner;

    public EmailBuilderImpl(
        UserResolver userResolver,
        CommentManager commentManager,
        ApplicationProperties applicationProperties,
        RendererManager rendererManager,
        WatcherManager watcherManager,
        EventTypeManager eventTypeManager,
        IssueEventManager issueEventManager,
        ContextDao contextDao,
        ConfigurationManager configurationManager,
        MailTemplateManager mailTemplateManager,
        com.atlassian.jira.config.properties.ApplicationProperties jiraApplicationProperties,
        UserPreferencesManager userPreferencesManager,
        UserManager userManager,
        GroupManager groupManager,
        ProjectRoleManager projectRoleManager,
        DateTimeFormatterFactory dateTimeFormatterFactory,
        TemplateRenderer templateRenderer,
        AttachmentContentProviderDirectory attachmentContentProviderDirectory,
        AuditLogDao auditLogDao,
        PermissionManager permissionManager,
        CustomFieldManager customFieldManager,
        IssueManager issueManager,
        PermissionChecker permissionChecker,
        FieldLayoutManager fieldLayoutManager,
        JiraAuthenticationContext jac,
        UserPropertyManager userPropertyManager,
        IssueTransitioner issueTransitioner,
        ServiceDeskManager serviceDeskManager,
        VelocityManager velocityManager) {
        // Only stores the collaborators; no lookups or rendering happen at construction time.
        super();
        this.userResolver = userResolver;
        this.commentManager = commentManager;
        this.applicationProperties = applicationProperties;
        this.rendererManager = rendererManager;
        this.watcherManager = watcherManager;
        this.jiraApplicationProperties = jiraApplicationProperties;
        this.dateTimeFormatterFactory = dateTimeFormatterFactory;
        this.templateRenderer = templateRenderer;
        this.customFieldManager = customFieldManager;
        this.issueManager = issueManager;

        this.eventTypeManager = eventTypeManager;
        this.issueEventManager = issueEventManager;
        this.contextDao = contextDao;
        this.configurationManager = configurationManager;
        this.mailTemplateManager = mailTemplateManager;
        this.permissionManager = permissionManager;
        this.userPreferencesManager = userPreferencesManager;
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.attachmentContentProviderDirectory = attachmentContentProviderDirectory;
        this.auditLogDao = auditLogDao;
        this.permissionChecker = permissionChecker;
        this.fieldLayoutManager = fieldLayoutManager;
        this.jac = jac;
        this.userPropertyManager = userPropertyManager;
        this.issueTransitioner = issueTransitioner;
        this.velocityManager = velocityManager;
        // The version manager is the one collaborator created directly here rather than passed in
        // by the caller.
        appVersionManager = new AppVersionManagerImpl();
        this.serviceDeskManager = serviceDeskManager;
    }

    @Override
    public void sendEmailWithUserEditedSubject(EmailDefinition def, String emailSubject, ApplicationUser remoteUser)
            throws Exception {
        logger.info("Start of sending email");

        // A null user is replaced so later calls can dereference it safely; downstream checks use
        // instanceof AnonymousUser to treat it as "no real user" (no own-changes filter, no event,
        // reporter as comment author, empty sender address).
        if (remoteUser == null) {
            remoteUser = new AnonymousUser();
        }

        Issue issue = def.getIssueObject();
        logger.info("executing on issue: " + def.getIssueObject().getKey());

        // Forcing the format to "html" makes isHtmlEmail and isRichHtmlEmail both true for the
        // rest of the send. This changes the definition's options in place, so anything reading
        // them afterwards also sees html.
        if (def.getEmailOptions().isRichHtml()) {
            def.getEmailOptions().setEmailFormat("html");
        }

        if (def.isCustomerNotification()) {
            // The reporter is added as an "o:reporter" recipient before the filter chain is built
            // and applied, so the customer filters can still drop it.
            def.getRecipientObjects().add(new Recipient("o:reporter", def.getIssueObject().getReporter().getDisplayName(), Recipient.Type.OTHER_USER));
        }

        // One chain is built here and applied to all three recipient lists, so every list is
        // filtered by the same rules.
        RecipientFilterChain recipientFilter = createRecipientFilter(def, remoteUser);

        // User recipients and plain address recipients are resolved separately for each list; the
        // user sets are kept because the secured-comment check below needs the actual users, not
        // just their addresses.
        Set<ApplicationUser> recipientUsers = userResolver.getAuthorizedUserRecipients(def,
                def.getRecipientObjects(), def.getEmailIssueTo(), recipientFilter);

        Set<String> recipients = userResolver.getAuthorizedNonUserRecipients(def,
                def.getRecipientObjects(), def.getEmailIssueTo(), recipientFilter);

        // Merges the users' addresses into the address set in place. Because it is a set, an
        // address that appears both as a user and as a typed address within one list is sent only
        // once, but duplicates across To, Cc and Bcc are not removed.
        addEmailAddresses(recipients, recipientUsers);

        Set<ApplicationUser> copyRecipientUsers = userResolver.getAuthorizedUserRecipients(def,
                def.getCopyrecipientObjects(), def.getEmailIssueCc(), recipientFilter);

        Set<String> copyRecipients = userResolver.getAuthorizedNonUserRecipients(def,
                def.getCopyrecipientObjects(), def.getEmailIssueCc(), recipientFilter);

        addEmailAddresses(copyRecipients, copyRecipientUsers);

        // When the global configuration disables Bcc, both Bcc sets start empty; the context's own
        // Bcc address can still be appended further down.
        Set<ApplicationUser> blindCopyRecipientUsers = configurationManager.getGlobalConfiguration().isBccEnabled() ? userResolver.getAuthorizedUserRecipients(def,
                def.getBlindCopyrecipientObjects(), def.getEmailIssueBcc(), recipientFilter) : new HashSet<ApplicationUser>();

        Set<String> blindCopyRecipients = configurationManager.getGlobalConfiguration().isBccEnabled() ? userResolver.getAuthorizedNonUserRecipients(def,
                def.getBlindCopyrecipientObjects(), def.getEmailIssueBcc(), recipientFilter) : new HashSet<String>();

        addEmailAddresses(blindCopyRecipients, blindCopyRecipientUsers);

        // With no recipient in any list nothing is sent and none of the follow-up steps run (audit
        // log, comment, watchers, event). The context Bcc address is added only after this check,
        // so it alone never triggers a send.
        if (recipients.isEmpty() && copyRecipients.isEmpty() && blindCopyRecipients.isEmpty()) {
            return;
        }

        // Text emails use the body as typed; other formats go through getRenderedEmailBody, which
        // passes rich HTML through and wiki-renders everything else.
        String mailBody = isTextEmail(def) ? def.getEmailIssueBody()
                : getRenderedEmailBody(def);

        Map extraParams = new HashMap();
        extraParams.put("htmlComment", mailBody);

        // The template manager supplies the base context; the definition's own Velocity entries
        // are copied in afterwards, so they override any key of the same name.
        Map contextParams = mailTemplateManager.getIssueMailContextParams(issue, remoteUser, def);

        if (def.getVelocityContext() != null) {
            contextParams.putAll(def.getVelocityContext());
        }

        // Set after the putAll, so "mailBody" always holds the body computed above even if the
        // definition's Velocity context carried that key. "mailBodyHtml" is the unrendered body,
        // offered only for rich HTML.
        contextParams.put("mailBody", mailBody);
        if (def.getEmailOptions().isRichHtml()) {
            contextParams.put("mailBodyHtml", def.getEmailIssueBody());
        }

        // Only one replacement runs. Customer notifications about an internal service desk comment
        // get a generic message. Otherwise, a restricted comment becomes a placeholder link when
        // there are external recipients or at least one user recipient outside the comment's group
        // or role.
        if (def.isCustomerNotification() && def.getCommentObject() != null && serviceDeskManager.isInternalComment(def.getCommentObject())) {
            replaceInternalCommentInContextWithCustomerMessage(def, contextParams);
        } else if (isCommentSecured(def.getCommentObject()) && (def.isHasExternalRecipients() || hasUserRecipientsUnauthorizedForComment(def, def.getCommentObject(), recipientUsers, copyRecipientUsers, blindCopyRecipientUsers))) {
            replaceCommentInContextWithPlaceholder(def, contextParams);
        }

        // The context may be null when none matches the issue; every later use of it, including in
        // buildEmail, checks for that.
        Context context = mailTemplateManager.resolveContext(def.getIssueObject());
        if (context != null && StringUtils.isNotBlank(context.getBccAddress())) {
            blindCopyRecipients.add(context.getBccAddress());
        }

        logger.info("Start building email");
        // buildEmail reads and also writes contextParams ("emailDef" and "rawEmailBody"); the same
        // map is then passed to createAuditLog and addComment, so this call must come before them.
        SmartEmail email = buildEmail(context, def,
                emailSubject, remoteUser, contextParams, recipients,
                copyRecipients, blindCopyRecipients);

        logger.info("Email being sent: " + email);
        // The threader sets threading headers for this issue and supplies the custom message id;
        // the same threader instance is handed to send so both use one threading state.
        JiraMailThreader jiraMailThreader = new JiraMailThreader(def.getIssueObject());
        jiraMailThreader.threadEmail(email);
        String messageId = jiraMailThreader.getCustomMessageId(email);
        email.setMessageId(messageId);

        email.send(jiraMailThreader);

        // TEST sends stop here: no audit entry, comment, watcher, recipient-field update or event
        // is produced.
        if (def.getSource() != EmailSource.TEST) {
            logger.info("Email sent");
            createAuditLog(email, def, context, contextParams);
            logger.info("Audit log created");
            // A context with email details switched off gets the plain body as comment; any other
            // case, including no context at all, renders the comment template, which includes the
            // email details.
            if (context != null && !context.isEmailDetailsInComment())
                addComment(def, remoteUser);
            else
                addComment(email, def, remoteUser, contextParams);
            logger.info("Comment added if wanted");
            addWatcher(context, def, issue);
            addUserRecipients(context, def, issue);
            // The event is fired last, after the comment and the issue field updates, so listeners
            // see the issue in its updated state.
            fireEvent(def, remoteUser);
            logger.info("Email event fired");
        }

        logger.info("End of sending email");

    }

    /**
     * Adds each user's email address to the given set in place; the users' set is not changed.
     */
    private void addEmailAddresses(Set<String> emailAddresses, Set<ApplicationUser> users) {
        for (ApplicationUser au : users) emailAddresses.add(au.getEmailAddress());
    }

    /**
     * Applies only when the definition carries an issue event that is not a comment-created or
     * comment-edited event, since for those the chain's SecuredCommentsRecipientFilter has already
     * filtered recipients. It merges the three user sets and returns true as soon as one user is
     * neither in the comment's group nor in its project role. With no event or no comment it
     * returns false.
     */
    private boolean hasUserRecipientsUnauthorizedForComment(EmailDefinition def, Comment comment, Set<ApplicationUser> to, Set<ApplicationUser> cc, Set<ApplicationUser> bcc) {

        if (def.getIssueEvent() != null
                && comment != null
                && def.getIssueEvent().getEventTypeId() != EventType.ISSUE_COMMENTED_ID
                && def.getIssueEvent().getEventTypeId() != EventType.ISSUE_COMMENT_EDITED_ID) {

            Set<ApplicationUser> recipients = new HashSet<ApplicationUser>();
            if (to != null && !to.isEmpty()) {
                recipients.addAll(to);
            }

            if (cc != null && !cc.isEmpty()) {
                recipients.addAll(cc);
            }

            if (bcc != null && !bcc.isEmpty()) {
                recipients.addAll(bcc);
            }

            for (ApplicationUser au : recipients) {
                // Authorized users fall through the empty branch to the next user, so a single
                // unauthorized user is enough. For example, a comment limited to one role, with a
                // Cc user outside that role, yields true.
                if ((StringUtils.isNotBlank(comment.getGroupLevel()) && groupManager.getGroupNamesForUser(au).contains(def.getIssueEvent().getComment().getGroupLevel()))
                        ||
                        (def.getIssueEvent().getComment().getRoleLevel() != null &&
                                projectRoleManager.isUserInProjectRole(au, def.getIssueEvent().getComment().getRoleLevel(), def.getIssueObject().getProjectObject()))) {
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirrors the send path without sending or any follow-up step. Recipients come from the
     * combined getAuthorized*Recipients calls, the reporter is not added for customer
     * notifications, and a restricted comment is replaced only when there are external recipients.
     */
    @Override
    public SmartEmail buildEmail(EmailDefinition def, String emailSubject, ApplicationUser remoteUser)
            throws Exception {
        logger.info("Start of building email");
        if (remoteUser == null) {
            remoteUser = new AnonymousUser();
        }
        Issue issue = def.getIssueObject();

        logger.info("executing on issue: " + def.getIssueObject().getKey());

        if (def.getEmailOptions().isRichHtml()) {
            def.getEmailOptions().setEmailFormat("html");
        }

        RecipientFilterChain recipientFilter = createRecipientFilter(def, remoteUser);

        Set<String> recipients = userResolver.getAuthorizedRecipients(def, recipientFilter);

        Set<String> copyRecipients = userResolver.getAuthorizedCopyRecipients(
                def, recipientFilter);

        Set<String> blindCopyRecipients = configurationManager.getGlobalConfiguration().isBccEnabled() ? userResolver.getAuthorizedBlindCopyRecipients(
                def, recipientFilter) : new HashSet<String>();

        // Returns null rather than an email when every list is empty, so callers must check for
        // null before using the result.
        if (recipients.isEmpty() && copyRecipients.isEmpty() && blindCopyRecipients.isEmpty()) {

            return null;
        }

        String mailBody = isTextEmail(def) ? def.getEmailIssueBody()
                : getRenderedEmailBody(def);

        Map extraParams = new HashMap();
        extraParams.put("htmlComment", mailBody);

        Map contextParams = mailTemplateManager.getIssueMailContextParams(issue, remoteUser, def);

        if (def.getVelocityContext() != null) {
            contextParams.putAll(def.getVelocityContext());
        }

        contextParams.put("mailBody", mailBody);
        if (def.getEmailOptions().isRichHtml()) {
            contextParams.put("mailBodyHtml", def.getEmailIssueBody());
        }

        // Unlike the send path, user recipients are not checked against the comment's group or
        // role here; only the external-recipient flag triggers the placeholder.
        if (isCommentSecured(def.getCommentObject()) && def.isHasExternalRecipients()) {
            replaceCommentInContextWithPlaceholder(def, contextParams);
        }

        Context context = mailTemplateManager.resolveContext(def.getIssueObject());
        if (context != null && StringUtils.isNotBlank(context.getBccAddress())) {
            blindCopyRecipients.add(context.getBccAddress());
        }

        logger.info("Email built");
        SmartEmail email = buildEmail(context, def,
                emailSubject, remoteUser, contextParams, recipients,
                copyRecipients, blindCopyRecipients);

        return email;

    }

    /**
     * Adds the To and Cc users to the context's user recipient field (a multi-user custom field),
     * keeping the users already in it, as the mail handler does for its own user recipient field.
     * The update dispatches no event and sends no mail. Failures are logged.
     */
    private void addUserRecipients(Context context, EmailDefinition def, Issue issue) {
        // Nothing to do without a context or without a configured user recipient field id.
        if (context == null || context.getUserRecipientField() == null) {
            return;
        }
        try {
            CustomField userRecipientField = customFieldManager.getCustomFieldObject(context.getUserRecipientField());
            Set<ApplicationUser> users = userResolver.getUsers(def);
            if (userRecipientField == null || users.isEmpty()) {
                return;
            }
            // The issue is reloaded by id as a MutableIssue, so the field value is set on a fresh
            // editable object rather than on the one passed in.
            MutableIssue mutableIssue = issueManager.getIssueObject(issue.getId());
            Collection<ApplicationUser> currentUsers = (Collection<ApplicationUser>) mutableIssue.getCustomFieldValue(userRecipientField);
            Collection<ApplicationUser> newUsers = new HashSet<ApplicationUser>();
            Set<String> userKeys = new HashSet<String>();
            // Existing users are copied first and their keys recorded, so they stay in the field
            // and repeated keys in the stored value collapse to one entry.
            if (currentUsers != null) {
                for (ApplicationUser user : currentUsers) {
                    if (user != null && userKeys.add(user.getKey())) {
                        newUsers.add(user);
                    }
                }
            }
            // changed becomes true only when a new key is added. For example, a field holding A
            // and B with To/Cc users B and C ends as A, B, C and is saved; if the only user were
            // A, nothing is written.
            boolean changed = false;
            for (ApplicationUser user : users) {
                if (user != null && userKeys.add(user.getKey())) {
                    newUsers.add(user);
                    changed = true;
                }
            }
            if (changed) {
                mutableIssue.setCustomFieldValue(userRecipientField, newUsers);
                issueManager.updateIssue(def.getRemoteUser(), mutableIssue, EventDispatchOption.DO_NOT_DISPATCH, false);
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
    }

    /**
     * A comment counts as restricted when it has a role level id or a non-blank group level; null
     * means unrestricted.
     */
    private boolean isCommentSecured(Comment commentObject) {
        return commentObject != null && (commentObject.getRoleLevelId() != null || StringUtils.isNotBlank(commentObject.getGroupLevel()));
    }

    /**
     * Only keys already in the map are overwritten, so templates that do not use "htmlComment" or
     * "comment" are left alone. The message is a fixed English text.
     */
    private void replaceInternalCommentInContextWithCustomerMessage(EmailDefinition def, Map contextParams) {
        String comment = "The request has been updated. Please open it in the customer portal to see the changes.";
        if (contextParams.containsKey("htmlComment")) {
            contextParams.put("htmlComment", comment);
        }

        if (contextParams.containsKey("comment")) {
            contextParams.put("comment", comment);
        }
    }

    /**
     * Both keys start with the bracketed text. When a comment exists, "htmlComment" becomes the
     * permalink, and "comment" also gets the link only for HTML or rich HTML mail, so plain-text
     * mail keeps readable text instead of markup.
     */
    private void replaceCommentInContextWithPlaceholder(EmailDefinition def, Map contextParams) {
        Comment commentObject = def.getCommentObject();
        String htmlComment = "[please log in to read the comment]";
        String comment = htmlComment;
        if (commentObject != null) {
            // The id is passed as a String because MessageFormat would format a number with
            // grouping, turning 10200 into "10,200" and breaking the link.
            htmlComment = MessageFormat.format(COMMENT_PERMALINK, applicationProperties.getBaseUrl(), def.getIssueObject().getKey(), def.getCommentObject().getId().toString());
            if (isHtmlEmail(def) || isRichHtmlEmail(def)) {
                comment = htmlComment;
            }
        }

        if (contextParams.containsKey("htmlComment")) {
            contextParams.put("htmlComment", htmlComment);
        }

        if (contextParams.containsKey("comment")) {
            contextParams.put("comment", comment);
        }
    }

    /**
     * A blank body yields an empty string. Rich HTML is returned as is. Otherwise the body is
     * rendered with the wiki renderer, or the text renderer for text format; both shown callers
     * reach this only for non-text formats, so there the wiki renderer runs.
     */
    private String getRenderedEmailBody(EmailDefinition def) {
        String rendered = "";
        if (StringUtils.isNotBlank(def.getEmailIssueBody())) {
            if (isRichHtmlEmail(def)) {
                rendered = def.getEmailIssueBody();
            } else {
                String renderer = isTextEmail(def) ? Renderer.TEXT.getKey() : Renderer.WIKI.getKey();
                rendered = rendererManager.getRenderedContent(renderer,
                        def.getEmailIssueBody(), def.getIssueObject().getIssueRenderContext());
            }
        }
        return rendered;
    }

    /**
     * Template precedence is the definition's template, then the context's, else null; unlike
     * buildEmail there is no default theme fallback. Attachment names are the definition's
     * explicit attachments joined with ", ".
     */
    private void createAuditLog(SmartEmail email, EmailDefinition def, Context context, Map contextParams) {
        try {
            Template template = def.getEmailTemplate() == null ? (context == null ? null : context.getTemplate())
                    : def.getEmailTemplate();
            String attachmentNames = null;
            Attachment[] attachmentObjects = def.getAttachmentObjects();
            if (attachmentObjects != null && attachmentObjects.length > 0) {
                StringBuilder attachments = new StringBuilder();
                for (Attachment a : def.getAttachmentObjects()) {
                    if (attachments.length() > 0) {
                        attachments.append(", ");
                    }
                    attachments.append(a.getFilename());
                }
                attachmentNames = attachments.toString();

            }

            // Prefers "rawEmailBody", which buildEmail stored before image inlining, and falls
            // back to the email's body. Text bodies are then rendered with the text renderer, and
            // all others are tidied as HTML before storage.
            String renderedBody = contextParams.containsKey("rawEmailBody") ? (String) contextParams.get("rawEmailBody")
                    : email.getBody();

            if (isTextEmail(def)) {
                renderedBody = rendererManager.getRenderedContent(
                        Renderer.TEXT.getKey(), renderedBody,
                        def.getIssueObject().getIssueRenderContext());
            } else {
                renderedBody = RichTextMailUtils.tidyHtml(renderedBody);
            }

            // The source is the enum name, extended with the event type name when the event
            // resolves, e.g. an event type named Issue Commented gives "<source>: Issue
            // Commented".
            String source = def.getSource().name();
            if (def.getIssueEvent() != null && def.getIssueEvent().getEventTypeId() != null) {
                EventType eventType = eventTypeManager.getEventType(
                        def.getIssueEvent().getEventTypeId());
                if (eventType != null) {
                    source += ": " + eventType.getName();
                }
            }

            auditLogDao.create(def.getRemoteUser(), def.getIssueObject(),
                    email.getSubject(), renderedBody, email.getFrom(),
                    email.getFromName(), email.getTo(), email.getCc(), email.getBcc(),
                    def.getEmailOptions().getEmailFormat(),
                    def.getEmailOptions().isReplyToMe(),
                    def.getEmailOptions().isMailAsMe(),
                    def.getEmailOptions().isAddToWatchers(), attachmentNames,
                    template, source, def.getEmailOptions().isAddComments(),
                    AuditLogEntry.EmailType.OUTGOING
            );

        } catch (Exception e) {
            // Any failure is logged and swallowed, so a failed audit write does not stop the
            // comment, watcher and event steps that follow.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Filters are registered in a fixed order: inactive users first; for customer notifications
     * the service desk customer filter and the own-changes filter; otherwise own-changes only for
     * events raised by a real user, and the secured-comment filter for restricted comment events.
     * Whitelist and blacklist filters follow when configured, then the external-sender filter and
     * the internal-comment filter when their conditions hold.
     */
    private RecipientFilterChain createRecipientFilter(EmailDefinition def, ApplicationUser remoteUser) {
        Configuration globalConfig = configurationManager.getGlobalConfiguration();
        RecipientFilterChain chain = new RecipientFilterChain();
        chain.next(new InactiveUsersRecipientFilter(globalConfig));
        if (def.isCustomerNotification()) {
            chain.next(new ServiceDeskCustomerAndEmailAddressRecipientFilter(serviceDeskManager, permissionChecker, def));
            chain.next(new OwnChangesRecipientFilter(def, userPreferencesManager, globalConfig));
        } else {
            if (def.getIssueEvent() != null
                    && remoteUser != null
                    && !(remoteUser instanceof AnonymousUser)) {
                chain.next(new OwnChangesRecipientFilter(def, userPreferencesManager, globalConfig));
            }

            // The secured-comment filter is added only for comment-created or comment-edited
            // events whose comment has a role or group level; other events with a restricted
            // comment are handled later by hasUserRecipientsUnauthorizedForComment.
            if (def.getIssueEvent() != null
                    && (def.getIssueEvent().getEventTypeId() == EventType.ISSUE_COMMENTED_ID || def.getIssueEvent().getEventTypeId() == EventType.ISSUE_COMMENT_EDITED_ID)
                    && def.getIssueEvent().getComment() != null
                    && (def.getIssueEvent().getComment().getRoleLevel() != null || StringUtils.isNotBlank(def.getIssueEvent().getComment().getGroupLevel()))) {
                chain.next(new SecuredCommentsRecipientFilter(def, groupManager, projectRoleManager));
            }
        }

        if (StringUtils.isNotBlank(configurationManager.getGlobalConfiguration().getRecipientWhitelist())) {
            chain.next(new WhitelistRecipientFilter(configurationManager.getGlobalConfiguration().getRecipientWhitelist()));
        }

        if (StringUtils.isNotBlank(configurationManager.getGlobalConfiguration().getRecipientBlacklist())) {
            chain.next(new BlacklistRecipientFilter(configurationManager.getGlobalConfiguration().getRecipientBlacklist()));
        }

        // The external-sender filter is added only while the mail handler's externalEmailSender
        // holder returns a value and an issue event is present.
        if (def.getIssueEvent() != null
                && EmailThisIssueMailHandler.externalEmailSender.get() != null) {
            chain.next(new ExternalEmailSenderFilter());
        }

        // Agent-side mails about an internal service desk comment get a filter bound to the issue,
        // separate from the customer branch above.
        if (!def.isCustomerNotification()
                && def.getIssueEvent() != null
                && def.getCommentObject() != null
                && serviceDeskManager.isInternalComment(def.getCommentObject())) {
            chain.next(new ServiceDeskInternalCommentRecipientFilter(serviceDeskManager, permissionChecker, def.getIssueObject()));
        }

        return chain;
    }

    @Override
    public void sendEmail(EmailDefinition def, ApplicationUser remoteUser)
            throws Exception {
        // A null subject makes buildEmail render the subject from the template.
        sendEmailWithUserEditedSubject(def, null, remoteUser);
    }

    /**
     * Fires only for a positive event id and a real, non-anonymous user whose event type resolves.
     * The bundle holds one delegating event that wraps a new IssueEvent with empty parameters and
     * send-mail set to true. IllegalArgumentException is logged as a probably missing event type,
     * and other failures are logged; none propagate.
     */
    private void fireEvent(final EmailDefinition def, final ApplicationUser remoteUser) {
        Long eventId = def.getEventTypeId();
        if (eventId != null && eventId > 0) {
            try {
                if (remoteUser != null && !(remoteUser instanceof AnonymousUser)) {
                    final EventType eventType = eventTypeManager.getEventType(eventId);
                    if (eventType != null) {
                        IssueEventBundle bundle = DefaultIssueEventBundle.create(Arrays.asList(
                                (JiraIssueEvent)(new DelegatingJiraIssueEvent() {

                            @Nonnull
                            @Override
                            public IssueEvent asIssueEvent() {
                                return new IssueEvent(def.getIssueObject(), new HashMap(), remoteUser, eventType.getId(), true);
                            }
                        })
                        ));
                        issueEventManager.dispatchEvent(bundle);
                        logger.debug("Event fired: " + eventId);
                    }
                }
            } catch (IllegalArgumentException iae) {
                logger.warn("Event not fire because event type may not exist: " + eventId);
            } catch (Exception e) {
                logger.warn("Event not fire: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Runs only when the add-to-watchers option is set. The try wraps the whole loop, so an
     * exception for one user stops the remaining users. Users without view permission on the issue
     * are skipped.
     */
    private void addWatcher(Context context, EmailDefinition def, Issue issue) {
        if (def.getEmailOptions().isAddToWatchers()) {
            Set<ApplicationUser> users = userResolver.getUsers(def);
            try {
                for (ApplicationUser user : users) {
                    logger.info("User " + user.getDisplayName() + " will start to watch " + issue.getKey());
                    if (permissionChecker.isAllowedToViewIssue(user, issue)) {
                        watcherManager.startWatching(user, issue);
                    }
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
            try {
                // External addresses are merged into the text field as a comma-separated value;
                // the field is updated only when the merged value differs ignoring case, and it is
                // stored lowercased without dispatching an event.
                if (context != null && context.getExternalWatcherFieldId() != null) {
                    CustomField externalWatcherField = customFieldManager.getCustomFieldObject(context.getExternalWatcherFieldId());
                    Set<String> emailAddresses = userResolver.getExternalRecipients(def);
                    if (!emailAddresses.isEmpty() && externalWatcherField != null) {
                        //Check custom field exists
                        if (customFieldManager.getCustomFieldObjects(issue).contains(externalWatcherField)) {
                            //do nothing
                        }
                    }
                    String currentValue = (String) issue.getCustomFieldValue(externalWatcherField);
                    String newValue = StringUtil.merge(currentValue, emailAddresses, ",");
                    if (newValue != null && !newValue.equalsIgnoreCase(currentValue)) {
                        MutableIssue mutableIssue = issueManager.getIssueObject(issue.getId());
                        mutableIssue.setCustomFieldValue(externalWatcherField, newValue.toLowerCase());
                        issueManager.updateIssue(def.getRemoteUser(), mutableIssue, EventDispatchOption.DO_NOT_DISPATCH, false);
                    }
                }
            } catch (Exception e) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    protected void addComment(SmartEmail email, EmailDefinition def,
                              ApplicationUser loggedInUser, Map contextParams) throws VelocityException {
        //you must check that the user has permission to comment on this issue
        String visibility = def.getEmailOptions().getCommentVisibility();
        // Requires a visibility other than "none", an OPERATION or BULK source, and ADD_COMMENTS
        // permission for the definition's remote user; otherwise no comment is created.
        if (!"none".equalsIgnoreCase(visibility)
                && (def.getSource() == EmailSource.OPERATION || def.getSource() == EmailSource.BULK)
                && permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, def.getIssueObject(),
                def.getRemoteUser())) {

            // The send time is formatted in the COMPLETE style with the default locale and exposed
            // to the comment template as "dateTimeSent", together with the built email and the
            // definition.
            String dateTimeSent = dateTimeFormatterFactory.formatter()
                    .withStyle(DateTimeStyle.COMPLETE).withDefaultLocale()
                    .format(new Date());
            contextParams.put("dateTimeSent", dateTimeSent);

            contextParams.put("email", email);
            contextParams.put("emailDef", def);

            // The comment field's renderer picks the template format, defaulting to wiki when the
            // layout has no comment item; JEDITOR and wiki targets are rendered as HTML, all
            // others as text.
            FieldLayoutItem fyi = fieldLayoutManager.getFieldLayout(def.getIssueObject()).getFieldLayoutItem("comment");
            Renderer renderer = fyi != null ? Renderer.getByKey(fyi.getRendererType()) : Renderer.WIKI;
            String templateContent = mailTemplateManager.getCommentTemplateContent(def.getIssueObject(), renderer.getFormat());
            String baseUrl = applicationProperties.getBaseUrl();
            String commentBody = templateRenderer.renderContent(templateContent, baseUrl, contextParams
                    , (renderer == Renderer.JEDITOR || renderer == Renderer.WIKI) ? TemplateRenderer.TargetFormat.HTML : TemplateRenderer.TargetFormat.TEXT);

            commentBody = convertText(commentBody, def.getEmailOptions().isRichHtml(), fyi);

            // Visibility is parsed by prefix: "g:developers" gives group "developers" and
            // "r:10002" gives role id 10002; any other value leaves both null. A non-numeric value
            // after "r:" throws NumberFormatException from Long.parseLong.
            String groupLevel = visibility != null && visibility.startsWith("g:") ? visibility.substring(2) : null;
            Long roleLevelId = visibility != null && visibility.startsWith("r:") ? Long.parseLong(visibility.substring(2)) : null;

            //Create the comment
            String authorKey = (loggedInUser != null && !(loggedInUser instanceof AnonymousUser) ? loggedInUser : def.getIssueObject().getReporter()).getKey();
            commentManager.create(def.getIssueObject(),
                    userManager.getUserByKeyEvenWhenUnknown(authorKey),
                    commentBody, groupLevel, roleLevelId, !def.getEmailOptions().isSuppressCommentEvent());

        }
    }

    /**
     * Same permission, source and visibility rules as the other overload, but it also needs a
     * non-blank body and stores the body itself, converted for the comment field's renderer,
     * instead of rendering the comment template.
     */
    protected void addComment(EmailDefinition def, ApplicationUser loggedInUser) throws VelocityException {
        //you must check that the user has permission to comment on this issue
        String visibility = def.getEmailOptions().getCommentVisibility();
        if (!"none".equalsIgnoreCase(visibility)
                && (def.getSource() == EmailSource.OPERATION || def.getSource() == EmailSource.BULK)
                && StringUtils.isNotBlank(def.getEmailIssueBody())
                && permissionManager.hasPermission(ProjectPermissions.ADD_COMMENTS, def.getIssueObject(),
                def.getRemoteUser())) {

            String groupLevel = visibility != null && visibility.startsWith("g:") ? visibility.substring(2) : null;
            Long roleLevelId = visibility != null && visibility.startsWith("r:") ? Long.parseLong(visibility.substring(2)) : null;

            //Create the comment
            String authorKey = (loggedInUser != null && !(loggedInUser instanceof AnonymousUser) ? loggedInUser : def.getIssueObject().getReporter()).getKey();

            FieldLayoutItem fyi = fieldLayoutManager.getFieldLayout(def.getIssueObject()).getFieldLayoutItem("comment");
            String commentBody = def.getEmailIssueBody();
            commentBody = convertText(commentBody, def.getEmailOptions().isRichHtml(), fyi);

            commentManager.create(def.getIssueObject(),
                    userManager.getUserByKeyEvenWhenUnknown(authorKey),
                    commentBody, groupLevel, roleLevelId, !def.getEmailOptions().isSuppressCommentEvent());
        }
    }

    /**
     * With HTML input the wiki renderer gets HTML-to-wiki conversion, the text renderer gets
     * HTML-to-text, and any other renderer keeps the HTML. With non-HTML input wiki keeps the text
     * and every other type goes through that renderer's transformFromEdit. An IOException is
     * logged and the result is null.
     */
    protected String convertText(String text, boolean isHtml, FieldLayoutItem fyi) {
        String converted = null;
        String renderer = fyi != null ? fyi.getRendererType() : null;
        try {
            if (isHtml) {
                if (isWikiRenderer(renderer)) {
                    converted = ConverterFactory.createHtmlToWikiMarkupConverter(Collections.EMPTY_LIST).convert(text);
                } else if(isTextRenderer(renderer)) {
                    converted = ConverterFactory.createHtmlToTextConverter().convert(text);
                } else {
                    converted = text;
                }
            } else {
                if (isWikiRenderer(renderer)) {
                    converted = text;
                } else {
                    converted = (String) rendererManager.getRendererForType(fyi != null ? fyi.getRendererType() : null).transformFromEdit(text);
                }
            }
        } catch (IOException e) {
            logger.warn("Cannot convert content", e);
        }
        return converted;
    }

    /**
     * Case-insensitive key comparison; a null renderer type never matches.
     */
    protected boolean isWikiRenderer(String rendererType) {
        return Renderer.WIKI.getKey().equalsIgnoreCase(rendererType);
    }

    protected boolean isTextRenderer(String rendererType) {
        return Renderer.TEXT.getKey().equalsIgnoreCase(rendererType);
    }

    protected boolean isJEditorRenderer(String rendererType) {
        return Renderer.JEDITOR.getKey().equalsIgnoreCase(rendererType);
    }

    /**
     * Returns null when the issue's field layout has no comment item.
     */
    protected String getCommentRendererType(Issue issue) {
        FieldLayoutItem fyi = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem("comment");
        return fyi == null ? null : fyi.getRendererType();
    }

    /**
     * Template precedence is the definition's template, then the context's, then the default
     * theme, so template is never null after this block. The body template is the HTML one only
     * for html format; it is rendered to an HTML target for html or rich HTML, otherwise to text.
     */
    protected SmartEmail buildEmail(Context context, EmailDefinition def, String userEditedEmailSubject,
                                    ApplicationUser loggedInUser,
                                    Map contextParams, Set<String> recipients, Set<String> copyRecipients, Set<String> blindCopyRecipients)
            throws VelocityException, MessagingException {
        // Render the initial body of the ChangeLog
        Template template = def.getEmailTemplate();
        if (template == null) {
            if (context != null && context.getTemplate() != null) {
                template = context.getTemplate();
            } else {
                template = DefaultTemplate.fromTheme(EmailTemplateTheme.defaultTheme());
            }
        }
        String bodyTemplate = isHtmlEmail(def) ? template.getHtml() : template.getText();

        String baseUrl = applicationProperties.getBaseUrl();

        contextParams.put("emailDef", def);

        // The attachments manager comes from the context map and may be null; inlineImages handles
        // both cases.
        MailAttachmentsManager mailAttachmentsManager = (MailAttachmentsManager) contextParams.get("attachmentsManager");

        String body = templateRenderer.renderContent(bodyTemplate, baseUrl,
                contextParams, (isHtmlEmail(def) || isRichHtmlEmail(def)) ? TemplateRenderer.TargetFormat.HTML
                        : TemplateRenderer.TargetFormat.TEXT);

        // Image URIs in the rendered body are resolved against the base URL; the same resolver
        // later finds image links and referenced issue attachments.
        ImageURIResolver resolver = new ImageURIResolver(baseUrl);
        body = resolver.resolve(body);

        // Render the subject of the ChangeLog
        String subject = userEditedEmailSubject;

        // A non-blank user-edited subject is used verbatim; otherwise the template's subject is
        // rendered.
        if (StringUtils.isBlank(subject)) {
            String subjectTemplate = template == null ? (def.getI18n().getText(
                    "issuemail.subject") + " $!mailSubject") : template
                    .getSubject();
            // Fallback pattern when the template subject is empty; with key ABC-1, summary "Broken
            // login" and no mailSubject it renders "(ABC-1) Broken login " because $! renders
            // missing values as nothing.
            subjectTemplate = StringUtils.isEmpty(subjectTemplate) ? "($!issue.key) $!issue.summary $!mailSubject" : subjectTemplate;
            subject = templateRenderer.renderTextContent(subjectTemplate, baseUrl,
                    contextParams);
        }

        SmartEmail email = new SmartEmail(CollectionUtils.toString(recipients),
                CollectionUtils.toString(copyRecipients), CollectionUtils.toString(blindCopyRecipients), applicationProperties,
                configurationManager.getGlobalConfiguration());

        // The address is empty for null or anonymous users, which also feeds the hostname and
        // mail-as-me logic below.
        String emailAddress = loggedInUser == null || loggedInUser instanceof AnonymousUser ? "" : loggedInUser
                .getEmailAddress();

        // Only a null user gives an empty name; an empty display name falls back to the user name.
        String senderName = loggedInUser == null ? "" : (StringUtils.isEmpty(loggedInUser.getDisplayName()) ? loggedInUser
                .getName() : loggedInUser.getDisplayName());

        String fromName = null;

        String senderPattern = context == null ? null : context
                .getSenderTemplate();
        // A context sender pattern is rendered with the full context; otherwise Jira's from-header
        // format has ${fullname}, ${email} and ${email.hostname} replaced. For "${fullname}
        // (Jira)" and user Ann Lee the name is "Ann Lee (Jira)".
        if (StringUtils.isNotBlank(senderPattern)) {
            fromName = templateRenderer.renderTextContent(senderPattern, baseUrl,
                    contextParams);
        } else {
            fromName = jiraApplicationProperties.getString(
                    "jira.email.fromheader.format");

            // The hostname is the text after "@"; an empty address yields "", and an address
            // without "@" yields the whole string because indexOf returns -1.
            String hostname = emailAddress != null ? emailAddress
                    .substring(emailAddress.indexOf("@") + 1) : "";
            fromName = StringUtils.replace(fromName, "${fullname}", senderName);
            fromName = StringUtils.replace(fromName, "${email}", emailAddress);
            fromName = StringUtils.replace(fromName, "${email.hostname}",
                    hostname);

        }

        String fromAddress = null;
        // An explicit from address on the definition wins. Otherwise mail-as-me uses the user's
        // address and anything else uses the project's sender property; a context from-address
        // template then overrides either, but only if it renders to a plain or extended email
        // address.
        if (StringUtils.isNotBlank(def.getFromAddress())) {
            fromAddress = def.getFromAddress();
        } else {
            fromAddress = def.getEmailOptions().isMailAsMe() ? emailAddress : OFBizPropertyUtils.getPropertySet(def
                    .getIssueObject().getProjectObject().getGenericValue()).getString("jira.project.email.sender");

            if (context != null && StringUtils.isNotBlank(context.getFromAddress())) {

                // Rendered on a copy of the context so the extra "jetiFieldRenderer" entry does
                // not leak into the shared map used for the audit log and comment.
                Map contextForRenderingFromAddress = new HashMap(contextParams);
                contextForRenderingFromAddress.put("jetiFieldRenderer",
                        new RawFieldRendererImpl(customFieldManager, jac,
                                fieldLayoutManager, rendererManager, userPropertyManager, issueTransitioner, dateTimeFormatterFactory));
                String fromEmail = velocityManager.getEncodedBodyForContent(context.getFromAddress(), baseUrl
                        , contextForRenderingFromAddress);
                fromEmail = StringUtils.isNotBlank(fromEmail) ? fromEmail.trim() : fromEmail;
                if (StringUtils.isNotBlank(fromEmail)
                        && (userResolver.isEmailAddress(fromEmail) || userResolver.isExtendedEmailAddress(fromEmail))) {
                    fromAddress = fromEmail;
                }
            }
        }

        email.setFrom(fromAddress);
        email.setFromName(fromName);

        // Reply-to is the sender's own address when requested and non-empty; otherwise it is the
        // from address, reduced to its bare address when it is in extended form.
        if (def.getEmailOptions().isReplyToMe() && loggedInUser != null
                && StringUtils.isNotEmpty(loggedInUser.getEmailAddress())) {
            email.setReplyTo(loggedInUser.getEmailAddress());
        } else {
            String replyTo = fromAddress;
            if (userResolver.isExtendedEmailAddress(fromAddress)) {
                replyTo = userResolver.getEmailAddressFromExtendedAddress(fromAddress);
            }
            email.setReplyTo(replyTo);
        }

        // A null subject is stored as an empty string.
        email.setSubject(subject == null ? "" : subject);

        //replaces styles with inline styles
        if (isHtmlEmail(def) && bodyTemplate != null
                && (bodyTemplate.contains("#defaultMailHeader") || bodyTemplate.contains("#genericChangelogMail"))) {
            body = inlineStyles(body);
        }

        // Stored before image inlining so createAuditLog records the body without inline image
        // rewriting.
        contextParams.put("rawEmailBody", body);

        email.setMimeType(getMimeType(def));

        // Attachments are collected into a set, which removes duplicates by Attachment equality.
        Attachment[] attachments = def.getAttachmentObjects();
        Set<Attachment> attachmentObjects = attachments != null && attachments.length > 0 ? new HashSet(
                Arrays.asList(attachments)) : new HashSet();
        Configuration globalConfig = configurationManager.getGlobalConfiguration();

        // An attachment policy, when present, decides through its manual flag; without one the
        // legacy disable flag decides, and a null flag counts as allowed.
        boolean explicitlyAddedAttachmentsNotAllowed = globalConfig.getAttachmentPolicy() != null
                ? !globalConfig.getAttachmentPolicy().isAllowManual() : Boolean.TRUE.equals(globalConfig.isDisableAttachments());

        // Only user-triggered OPERATION and BULK sends lose their explicit attachments to this
        // rule; other sources keep them.
        if ((def.getSource() == EmailSource.OPERATION || def.getSource() == EmailSource.BULK)
                && explicitlyAddedAttachmentsNotAllowed) {
            attachmentObjects.clear();
        }
        // Previews get the body only, with no inlined images and no attachments.
        if (def.getSource() == EmailSource.PREVIEW) {
            //for preview ignore attachments
            email.setBody(body);
        } else {
            inlineImages(mailAttachmentsManager, email, body, resolver);

            Collection<Attachment> issueAttachments = getIssueAttachments(def.getIssueObject());
            boolean implicitlyAddedAttachmentsAllowed = globalConfig.getAttachmentPolicy() == null ? true
                    : globalConfig.getAttachmentPolicy().isAllowImplicit();
            // Implicit attachments apply only to HTML mail: issue attachments referenced in the
            // body are added when the policy is absent or allows implicit attachments.
            if (isHtmlEmail(def) && issueAttachments != null && !issueAttachments.isEmpty() && implicitlyAddedAttachmentsAllowed)
                attachmentObjects.addAll(resolver.resolveMissingAttachments(body, issueAttachments));

            logger.info("Number of attachments being added to the email: " + (attachmentObjects == null ? 0 : attachmentObjects.size()));

            if (!attachmentObjects.isEmpty()) {
                for (Attachment attachment : attachmentObjects) {
                    logger.info("Attachment being added to email: " + attachment.getFilename());
                    // Each attachment's content is read through the provider from the directory at
                    // the time it is added.
                    email.addAttachment(attachment,
                            attachmentContentProviderDirectory.getAttachmentContentProvider());
                }
            }
        }

        return email;

    }

    /**
     * With a manager, the body is rewritten with inline image references and the manager's parts
     * are appended to the multipart as inline parts; without one the body is set unchanged. The
     * resolver then attaches or inlines every image link it can turn into a data source. Any
     * exception is logged at info level and swallowed, keeping whatever was set up to that point.
     */
    private void inlineImages(MailAttachmentsManager mailAttachmentsManager,
                              SmartEmail email, String body, ImageURIResolver resolver) throws MessagingException {

        try {
            if (mailAttachmentsManager != null) {
                body = mailAttachmentsManager.inlineImages(body);
                email.setBody(body);
                if (mailAttachmentsManager.getAttachmentsCount() > 0) {
                    Multipart multipart = email.getEmailMultipart();
                    for (BodyPart bodyPart : mailAttachmentsManager.buildAttachmentsBodyParts()) {
                        bodyPart.setDisposition("inline");
                        multipart.addBodyPart(bodyPart);
                    }
                }
            } else {
                email.setBody(body);
            }

            Set<String> imageLinks = resolver.resolveImageLinks(body);
            for (String imageLink : imageLinks) {
                DataSource source = resolver.resolveToDataSource(imageLink);
                if (source != null) {
                    email.attachOrInline(source.getName(), imageLink, source);
                }
            }
        } catch (Exception e) {
            logger.info(e);
        }
    }

    private Collection<Attachment> getIssueAttachments(Issue issueObject) {
        try {
            // Any failure reading the issue's attachments yields an empty list, so the
            // implicit-attachment step is simply skipped.
            return issueObject.getAttachments();
        } catch (Exception e) {

            return Collections.EMPTY_LIST;
        }
    }


    private String inlineStyles(String body) {
        try {
            // The inliner is loaded and invoked by reflection, so the class needs no compile-time
            // dependency; any failure, such as the class being absent, returns the body unchanged.
            Class clz = Class.forName("com.atlassian.jira.mail.BotoCssInliner");
            Object cssInliner = clz.newInstance();
            Method applyStyles = clz.getMethod("applyStyles", String.class);
            String inlinedBody = (String) applyStyles.invoke(cssInliner, body);
            return inlinedBody;
        } catch (Exception e) {
            return body;
        }
    }

    protected String getMimeType(EmailDefinition def) {
        // Only html format gives text/html; text and any other format value are sent as
        // text/plain.
        return isHtmlEmail(def) ? "text/html" : "text/plain";
    }

    protected boolean isRichHtmlEmail(EmailDefinition def) {
        // Rich HTML needs the html format too; the send path forces that format whenever rich HTML
        // is set.
        return isHtmlEmail(def) && def.getEmailOptions().isRichHtml();
    }

    protected boolean isHtmlEmail(EmailDefinition def) {
        // A format that is neither "html" nor "text" matches neither check, so its body is
        // wiki-rendered but the mail is built from the text template and sent as text/plain.
        return "html".equalsIgnoreCase(def.getEmailOptions().getEmailFormat());
    }

    protected boolean isTextEmail(EmailDefinition def) {
        return "text".equalsIgnoreCase(def.getEmailOptions().getEmailFormat());
    }


}
