package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.service.util.ServiceUtils;
import com.atlassian.jira.service.util.handler.MessageHandler;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerErrorCollector;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import com.atlassian.jira.service.util.handler.MessageUserProcessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.mail.MailUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Shared base of the plain mail handlers (create, comment, create-or-comment). It reads the
 * handler parameters, resolves the reporter of a message, finds the issue a message belongs to
 * and adds the attachments of a message to an issue.
 * <p>
 * Handler parameters (the same keys the settings screen writes and the admin pages read):
 * <ul>
 * <li>{@value #KEY_PROJECT}: key of the project new issues are created in;</li>
 * <li>{@value #KEY_ISSUETYPE}: id of the issue type of new issues;</li>
 * <li>{@value #KEY_REPORTERUSERNAME} / {@value #KEY_REPORTERUSERKEY}: the default reporter,
 * used when the sender is no user (the key wins when both are given);</li>
 * <li>{@value #KEY_CREATEUSERS}: "true" to create a user for an unknown sender;</li>
 * <li>{@value #KEY_STRIPQUOTES}: anything but "false" to leave quoted text out of comments;</li>
 * <li>{@value #KEY_DELETEEMAIL}: "true" to have mail this handler may not process (automatic
 * replies, delivery reports) removed instead of left in the mailbox.</li>
 * </ul>
 */
public abstract class MessageHandlerSupport implements MessageHandler {

    public static final String KEY_PROJECT = "project";
    public static final String KEY_ISSUETYPE = "issuetype";
    public static final String KEY_REPORTERUSERNAME = "reporterusername";
    public static final String KEY_REPORTERUSERKEY = "reporteruserkey";
    public static final String KEY_CREATEUSERS = "createusers";
    public static final String KEY_STRIPQUOTES = "stripquotes";
    public static final String KEY_DELETEEMAIL = "deleteemail";

    /**
     * getClass() makes each handler log under its own class name.
     */
    protected final Logger log = Logger.getLogger(getClass());

    protected final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();

    protected Map<String, String> params;

    /**
     * What handleMessage answers for a message this handler may not process.
     */
    protected boolean deleteEmail;

    protected boolean createUsers;

    /**
     * Username of the default reporter, null when none is configured.
     */
    protected String reporteruserName;

    /**
     * Key of the project new issues go to (upper case), null when not configured.
     */
    protected String projectKey;

    /**
     * Id of the issue type of new issues, null when not configured.
     */
    protected String issueType;

    @Override
    public void init(Map<String, String> params, MessageHandlerErrorCollector errorCollector) {
        this.params = params;
        final String project = StringUtils.trimToNull(params.get(KEY_PROJECT));
        projectKey = project == null ? null : project.toUpperCase(Locale.ENGLISH);
        issueType = StringUtils.trimToNull(params.get(KEY_ISSUETYPE));
        reporteruserName = StringUtils.trimToNull(params.get(KEY_REPORTERUSERNAME));
        final String reporterUserKey = StringUtils.trimToNull(params.get(KEY_REPORTERUSERKEY));
        if (reporterUserKey != null) {
            reporteruserName = ComponentAccessor.getUserKeyService().getUsernameForKey(reporterUserKey);
            if (reporteruserName == null && errorCollector != null) {
                errorCollector.warning("No user has the key '" + reporterUserKey + "' given as default reporter.");
            }
        }
        createUsers = Boolean.parseBoolean(StringUtils.trim(params.get(KEY_CREATEUSERS)));
        deleteEmail = Boolean.parseBoolean(StringUtils.trim(params.get(KEY_DELETEEMAIL)));
    }

    /**
     * False for mail that must not create issues or comments: automatic replies and delivery
     * reports, which would otherwise start mail loops. The reason goes to the monitor.
     */
    protected boolean canHandleMessage(Message message, MessageHandlerExecutionMonitor monitor) throws MessagingException {
        String reason = null;
        final String[] autoSubmitted = message.getHeader("Auto-Submitted");
        if (autoSubmitted != null && autoSubmitted.length > 0 && autoSubmitted[0] != null
                && !"no".equalsIgnoreCase(StringUtils.substringBefore(autoSubmitted[0], ";").trim())) {
            reason = "it is an automatic message (Auto-Submitted: " + autoSubmitted[0] + ")";
        } else if (message.getHeader("X-Autoreply") != null || message.getHeader("X-Autorespond") != null) {
            reason = "it is an automatic reply";
        } else if (message.isMimeType("multipart/report")) {
            reason = "it is a delivery report";
        }
        if (reason != null) {
            final String text = "Message '" + message.getSubject() + "' is not processed: " + reason + ".";
            log.info(text);
            if (monitor != null) {
                monitor.warning(text);
            }
            return false;
        }
        return true;
    }

    protected MessageUserProcessor getMessageUserProcessor() {
        return ComponentAccessor.getComponent(MessageUserProcessor.class);
    }

    /**
     * The user of the sender's address; for an unknown sender a new user when createUsers is set;
     * otherwise the default reporter. Null when none of these gives a user.
     */
    protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {
        ApplicationUser reporter = getMessageUserProcessor().getAuthorFromSender(message);
        if (reporter == null && createUsers && context != null) {
            reporter = createUserForReporter(message, context);
        }
        if (reporter == null && reporteruserName != null) {
            log.info("Sender(s) " + MailUtils.getSenders(message) + " not registered. Using configured default reporter '"
                    + reporteruserName + "'.");
            reporter = getDefaultReporter();
        }
        return reporter;
    }

    /**
     * The configured default reporter, null when none is configured or no such user exists.
     */
    protected ApplicationUser getDefaultReporter() {
        return reporteruserName == null ? null : UserUtils.getUser(reporteruserName);
    }

    /**
     * Creates a user for the first sender address: the address is username and e-mail address,
     * the sender's personal name (or the address) the full name. Null when the message has no
     * sender or the user cannot be created; the reason goes to the monitor.
     */
    protected ApplicationUser createUserForReporter(Message message, MessageHandlerContext context) throws MessagingException {
        final Address[] from = message.getFrom();
        InternetAddress sender = null;
        if (from != null) {
            for (Address address : from) {
                if (address instanceof InternetAddress && StringUtils.isNotBlank(((InternetAddress) address).getAddress())) {
                    sender = (InternetAddress) address;
                    break;
                }
            }
        }
        if (sender == null) {
            return null;
        }
        final String email = sender.getAddress().trim();
        final String fullName = StringUtils.isNotBlank(sender.getPersonal()) ? sender.getPersonal().trim() : email;
        try {
            final ApplicationUser user = context.createUser(email, null, email, fullName, null);
            log.info("Created user '" + email + "' for the sender of message '" + message.getSubject() + "'.");
            return user;
        } catch (PermissionException e) {
            warn(context, "Cannot create a user for sender '" + email + "': " + e.getMessage(), e);
        } catch (CreateException e) {
            warn(context, "Cannot create a user for sender '" + email + "': " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * The issue of the mail thread (In-Reply-To / References), unless the current mail handler
     * context says to ignore it. Null when there is none.
     */
    protected Issue getAssociatedIssue(Message message) {
        if (MailHandlerContext.currentContext().isPresent()
                && Boolean.TRUE.equals(MailHandlerContext.currentContext().get().getIgnoreIssueInHeader())) {
            return null;
        }
        return ComponentAccessor.getMailThreadManager().getAssociatedIssueObject(message);
    }

    /**
     * The issue whose key is in the subject, else the issue of the mail thread.
     */
    protected Issue findIssueForMessage(Message message) throws MessagingException {
        final String subject = message.getSubject();
        Issue issue = ServiceUtils.findIssueObjectInString(subject);
        if (issue == null) {
            log.debug("Issue Key not found in subject '" + subject + "'. Inspecting the in-reply-to message ID.");
            issue = getAssociatedIssue(message);
        }
        return issue;
    }

    protected String getEmailBody(Message message) throws MessagingException {
        return MailUtils.getBody(message);
    }

    /**
     * Adds every attachment of the message (inline images included, images the host generated
     * itself excluded) to the issue, as the given user. Returns how many were added. A failing
     * attachment is reported to the monitor and does not stop the others.
     */
    protected int createAttachmentsForMessage(Message message, Issue issue, ApplicationUser user, MessageHandlerContext context) {
        final List<Part> parts = new ArrayList<Part>();
        try {
            collectAttachmentParts(message, parts, true);
        } catch (Exception e) {
            warn(context, "Cannot read the attachments of message: " + e.getMessage(), e);
            return 0;
        }
        int created = 0;
        for (Part part : parts) {
            File file = null;
            String fileName = null;
            try {
                if (new GeneratedAttachmentRecogniser(part).isJiraGeneratedAttachment()) {
                    log.debug("Skipping generated image attachment.");
                    continue;
                }
                final byte[] contents = readContents(part);
                if (contents.length == 0) {
                    continue;
                }
                fileName = MimeUtility.decodeText(MailUtil.getAttachmentFilename(part, contents));
                file = File.createTempFile("mailattachment", ".tmp");
                FileUtils.writeByteArrayToFile(file, contents);
                if (context.createAttachment(file, fileName, getBaseContentType(part), user, issue) != null) {
                    created++;
                }
            } catch (AttachmentException e) {
                warn(context, "Cannot add attachment '" + fileName + "' to " + issue.getKey() + ": " + e.getMessage(), e);
            } catch (IOException e) {
                warn(context, "Cannot read attachment '" + fileName + "': " + e.getMessage(), e);
            } catch (MessagingException e) {
                warn(context, "Cannot read attachment '" + fileName + "': " + e.getMessage(), e);
            } finally {
                if (file != null && file.exists() && !file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
        return created;
    }

    /**
     * Reports a problem with the message: to the log and, when there is one, to the monitor.
     */
    protected void warn(MessageHandlerContext context, String text, Throwable cause) {
        log.warn(text, cause);
        if (context != null && context.getMonitor() != null) {
            context.getMonitor().warning(text);
        }
    }

    /**
     * Reports that the message is left unprocessed, and why.
     */
    protected void reject(Message message, MessageHandlerContext context, String reason) {
        log.warn(reason);
        if (context != null && context.getMonitor() != null) {
            context.getMonitor().warning(reason);
            context.getMonitor().messageRejected(message, reason);
        }
    }

    private void collectAttachmentParts(Part part, List<Part> parts, boolean topLevel) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            final Object content = RichTextMailUtils.getContent(part);
            if (content instanceof Multipart) {
                final Multipart multipart = (Multipart) content;
                for (int i = 0; i < multipart.getCount(); i++) {
                    collectAttachmentParts(multipart.getBodyPart(i), parts, false);
                }
            }
        } else if (!RichTextMailUtils.isBodyText(part) && MailUtil.isAttachment(part)
                && !(topLevel && StringUtils.isBlank(part.getFileName()))) {
            // A single-part message is an attachment only when it carries a file name; otherwise
            // it is the body.
            parts.add(part);
        }
    }

    private static byte[] readContents(Part part) throws IOException, MessagingException {
        final InputStream in = part.getInputStream();
        try {
            return IOUtils.toByteArray(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static String getBaseContentType(Part part) throws MessagingException {
        final String contentType = part.getContentType();
        if (contentType == null) {
            return "application/octet-stream";
        }
        try {
            return new ContentType(contentType).getBaseType().toLowerCase(Locale.ENGLISH);
        } catch (ParseException e) {
            return StringUtils.substringBefore(contentType, ";").trim().toLowerCase(Locale.ENGLISH);
        }
    }
}
