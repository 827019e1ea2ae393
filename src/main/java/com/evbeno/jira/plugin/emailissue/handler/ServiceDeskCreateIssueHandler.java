/*
 * Creates a new service desk request from an email, building on the generic CreateIssueHandler
 * flow. handleMessage first resolves the reporter through getReporter, which caches the result.
 * That lookup may create a customer or fall back to the configured default user. handleMessage
 * also stores the message so createIssueInContext can read its recipients. createIssueInContext
 * picks a request type and an acting user, adds To/Cc recipients as participants, creates the
 * issue and sends the participant-added email. After the base flow succeeds, handleMessage may add
 * a comment linking the attachments, and it sets the channel type.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.evbeno.jira.plugin.emailissue.desk.CustomerRequestType;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskDetails;
import com.evbeno.jira.plugin.emailissue.desk.ServiceDeskManager;
import com.evbeno.jira.plugin.emailissue.entity.AutoReplyParams;
import com.evbeno.jira.plugin.emailissue.util.CollectionUtils;
import com.evbeno.jira.plugin.emailissue.util.CustomFieldUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServiceDeskCreateIssueHandler extends CreateIssueHandler {

    private Logger logger = Logger.getLogger(getClass());
    private final ProjectManager projectManager;
    private final ProjectRoleManager projectRoleManager;
    private final AutoReplyParams mailHandlerContext;
    private final ServiceDeskManager serviceDeskManager;
    /**
     * Cached reporter. Once getReporter finds a non-null user it is reused for later calls on this
     * instance; a null result is retried each time.
     */
    private ApplicationUser reporterUser;
    private final ServiceDeskDetails serviceDesk;

    /**
     * Set in handleMessage before the base flow runs, so that createIssueInContext can read the
     * recipients.
     */
    private Message messageBeingProcessed;

    public ServiceDeskCreateIssueHandler(@Nonnull ServiceDeskDetails serviceDesk,
                                         @Nonnull AutoReplyParams mailHandlerContext,
                                         @Nonnull ServiceDeskManager serviceDeskManager,
                                         @Nonnull ProjectRoleManager projectRoleManager,
                                         @Nonnull ProjectManager projectManager
    ) {
        this.projectManager = projectManager;
        this.serviceDesk = serviceDesk;
        this.projectRoleManager = projectRoleManager;
        this.mailHandlerContext = mailHandlerContext;
        this.serviceDeskManager = serviceDeskManager;
    }

    @Override
    public boolean handleMessage(Message message, MessageHandlerContext context) throws MessagingException {
        // Without a reporter the message is rejected before the base handler sees it.
        if (getReporter(message, context) == null) {
            return false;
        }
        logger.debug("handleMessage() called");
        this.messageBeingProcessed = message;
        boolean messageProcessed = super.handleMessage(message, context);
        logger.debug("message processed: " + messageProcessed);
        // Follow-up work runs only when the base handler succeeded and the context exposes the
        // created issue.
        if (messageProcessed
                && context instanceof IssueSupportingMessageHandlerContext
                && ((IssueSupportingMessageHandlerContext) context).getIssueAffected() != null) {
            Issue issue = ((IssueSupportingMessageHandlerContext) context).getIssueAffected();
            List<String> attachmentNames = ((IssueSupportingMessageHandlerContext) context).getAttachmentNames();
            // link the attachments in a comment only when the reporter can see them on the portal
            if (issue.getReporter() != null && attachmentNames != null && !attachmentNames.isEmpty()
                    && serviceDeskManager.userHasPortalAccess(issue.getReporter(), issue.getProjectObject(), serviceDesk)) {
                // Example: attachments a.png and b.pdf produce
                // "\n\r\n\r[^a.png]\n\r\n\r[^b.pdf]\n\r\n\r". The comment is created as the
                // reporter with false, so no event is dispatched.
                StringBuilder attachmentLinks = new StringBuilder("\n\r\n\r");
                for (String attachmentName : attachmentNames) {
                    attachmentLinks.append("[^").append(attachmentName).append("]\n\r\n\r");
                }
                ComponentAccessor.getCommentManager().create(issue, issue.getReporter(), attachmentLinks.toString(), false);
            }
            // The channel type is set for every created issue, whether or not attachments were
            // linked.
            serviceDeskManager.setChannelType(issue, issue.getReporter());
        }
        return messageProcessed;
    }

    @Override
    protected Issue createIssueInContext(MessageHandlerContext context, ApplicationUser reporter,
                                         MutableIssue issueObject) throws CreateException {
        // A configured request type key is matched case-insensitively against the types available
        // for the issue, and the type's own spelling is kept. Example: the setting "it-help"
        // matches "IT-Help", and "IT-Help" is stored.
        String customerRequestTypeKey = null;
        logger.debug(".createIssueInContext() called");
        if (StringUtils.isNotBlank(mailHandlerContext.getRequestTypeKey())) {
            for (CustomerRequestType customerRequestType : serviceDeskManager.getCustomerRequestTypesForIssue(issueObject)) {
                if (customerRequestType.getKey().equalsIgnoreCase(mailHandlerContext.getRequestTypeKey())) {
                    customerRequestTypeKey = customerRequestType.getKey();
                    break;
                }
            }
        }
        // A blank setting or a failed match falls back to the manager's request type for the
        // issue.
        customerRequestTypeKey = (customerRequestTypeKey == null)
                ? serviceDeskManager.getCustomerRequestTypeForIssue(issueObject)
                : customerRequestTypeKey;
        // The value is set only if the request-type field exists among the issue's custom fields
        // and converts the key to a non-null value.
        if (StringUtils.isNotBlank(customerRequestTypeKey)) {
            logger.debug("setting Request Type: " + customerRequestTypeKey);
            List<CustomField> customFieldObjects = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects(issueObject);
            CustomField customerRequestTypeField = CustomFieldUtil.getServiceDeskCustomerRequestTypeField(customFieldObjects);
            if (customerRequestTypeField != null) {
                Object value = customerRequestTypeField.getCustomFieldType().getSingularObjectFromString(customerRequestTypeKey);
                if (value != null) {
                    issueObject.setCustomFieldValue(customerRequestTypeField, value);
                }
            }
        }
        // The reporter normally acts. The configured default user acts instead when it is
        // configured and the cached reporterUser lacks CREATE_ISSUES on the project or has a
        // directory id of -1.
        ApplicationUser actingUser = reporter;
        if (reporteruserName != null
                && (!getPermissionManager().hasPermission(ProjectPermissions.CREATE_ISSUES, issueObject.getProjectObject(),
                reporterUser, true) || reporterUser.getDirectoryUser().getDirectoryId() == -1L)) {
            actingUser = UserUtils.getUser(reporteruserName);
        }
        logger.debug("About to add participants");
        // Participants are added to the issue object before createIssue is called; the email about
        // them goes out afterwards and uses the created issue.
        Collection<ApplicationUser> addedParticipants = addParticipants(messageBeingProcessed,
                issueObject, serviceDesk, actingUser);
        logger.debug("About to call context.createIssue");
        Issue createdIssue = context.createIssue(actingUser, issueObject);
        serviceDeskManager.sendParticipantAddedEmail(createdIssue, serviceDesk,
                addedParticipants, actingUser, mailHandlerContext.getParticipantAddedTemplateId());
        return createdIssue;
    }

    private Collection<ApplicationUser> addParticipants(Message message, MutableIssue issue,
                                                        ServiceDeskDetails serviceDesk,
                                                        ApplicationUser actingUser) {
        // Same filtering as for comments: To and Cc addresses minus the CRLF-separated exclusion
        // list, compared ignoring case. The manager's collection of added users is returned.
        HashSet<String> allRecipientEmailAddresses = MailUtil.getEmailAddresses(message,
                MimeMessage.RecipientType.TO, MimeMessage.RecipientType.CC);
        Set<String> excludeEmails = StringUtils.isNotBlank(mailHandlerContext.getExcludeEmailsRegex())
                ? new HashSet<>(Arrays.asList(mailHandlerContext.getExcludeEmailsRegex().toLowerCase().split("\r\n")))
                : new HashSet<>();
        CollectionUtils.removeAllIgnoreCase(allRecipientEmailAddresses, excludeEmails);
        return serviceDeskManager.addParticipantsInIssue(issue, serviceDesk, allRecipientEmailAddresses,
                actingUser, mailHandlerContext.getCustomerCreatedTemplateId());
    }

    @Override
    protected boolean reporterHasCreatePermission(Project project, ApplicationUser reporterUser) {
        // Permission is always granted here because getOrCreateReporter already swaps in the
        // default user for a sender who cannot create.
        return true;
    }

    @Override
    protected ApplicationUser getReporter(Message message, MessageHandlerContext context) throws MessagingException {
        if (reporterUser == null) {
            reporterUser = getOrCreateReporter(message, context);
        }
        return reporterUser;
    }

    /**
     * A missing project gives null. An unknown sender becomes a new customer when public signup is
     * open; otherwise, or if signup yields no user, the default user is used. A known sender
     * without CREATE_ISSUES and without portal access is replaced by the default user when one is
     * configured. The result may still be null.
     */
    protected ApplicationUser getOrCreateReporter(Message message, MessageHandlerContext context) throws MessagingException {
        logger.debug(".getOrCreateReporter() called");
        Project project = projectManager.getProjectObj(mailHandlerContext.getProjectId());
        if (project == null) {
            return null;
        }
        ApplicationUser applicationUserReporter = getMessageUserProcessor().getAuthorFromSender(message);
        logger.debug("Reporter User: " + applicationUserReporter);
        if (applicationUserReporter == null) {
            logger.debug("Report User not found, is SD open for public signup? " + serviceDesk.isOpenForPublicSignup());
            if (serviceDesk.isOpenForPublicSignup()) {
                applicationUserReporter = createServiceDeskCustomer(message);
                logger.debug("New customer created: " + applicationUserReporter);
            }
            if (applicationUserReporter == null && reporteruserName != null) {
                // did not create a SD customer account
                applicationUserReporter = UserUtils.getUser(reporteruserName);
                logger.debug("Using default reporter: " + applicationUserReporter);
            }
        } else {
            boolean reporterHasPermission = project != null
                    && permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, applicationUserReporter, true);
            logger.debug("Reporter has permission to create issue: " + reporterHasPermission);
            if (!reporterHasPermission && !serviceDeskManager.userHasPortalAccess(applicationUserReporter, project, serviceDesk) && reporteruserName != null) {
                applicationUserReporter = UserUtils.getUser(reporteruserName);
                logger.debug("Using default reporter: " + applicationUserReporter);
            }
        }
        return applicationUserReporter;
    }

    /**
     * Uses the first address the lowercased sender set yields. Any exception is logged as a
     * warning and null is returned, which lets getOrCreateReporter fall back to the default user.
     */
    private ApplicationUser createServiceDeskCustomer(Message message) {
        logger.debug(".createServiceDeskCustomer() called");
        ApplicationUser customerCreated = null;
        try {
            Set<String> senders = MailUtil.getSendersInLowerCase(message);
            if (!senders.isEmpty()) {
                String senderEmailAddress = senders.iterator().next();
                customerCreated = serviceDeskManager.createNewCustomer(senderEmailAddress,
                        mailHandlerContext.getProjectId(), mailHandlerContext.getCustomerCreatedTemplateId());
                logger.debug("new customer created: " + customerCreated);
            }
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return customerCreated;
    }

}
