/*
 * Handles JSON POSTs to /email that send an email about one Jira issue on behalf of the logged-in
 * user. sendEmail checks the login and the body, then resolves the issue from a numeric id or a
 * key. toEmailDefinition then gathers recipients, template, attachments and payload into an
 * EmailDefinitionImpl, which is handed to EmailSender. Each to/cc/bcc token list is read twice:
 * once into sorted Recipient objects and once into a comma-joined string of plain users and
 * addresses. Any exception along the way becomes a 500 response carrying the exception message.
 */
package com.evbeno.jira.plugin.emailissue.rest;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.evbeno.jira.plugin.emailissue.action.AddAttachmentType;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.EmailSource;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.api.EmailDefinitionApi;
import com.evbeno.jira.plugin.emailissue.entity.Template;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;
import com.evbeno.jira.plugin.emailissue.mail.EmailSender;
import com.evbeno.jira.plugin.emailissue.workflow.EmailDefinitionImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@Path("/email")
public class EmailResource {

    private Logger logger = org.apache.log4j.Logger.getLogger(EmailResource.class);

    private final JiraAuthenticationContext authenticationContext;
    private final EmailSender emailSender;
    private final CustomFieldManager customFieldManager;
    private final GroupManager groupManager;
    private final ProjectRoleManager projectRoleManager;
    private final IssueManager issueManager;
    private final UserResolver userResolver;
    private final TemplateDao templateDao;


    /**
     * All collaborators are passed in through the constructor and kept in final fields; none is
     * created here.
     */
    public EmailResource(JiraAuthenticationContext authenticationContext, 
                         EmailSender emailSender, CustomFieldManager customFieldManager, 
                         GroupManager groupManager, ProjectRoleManager projectRoleManager,
                         IssueManager issueManager, UserResolver userResolver, 
                         TemplateDao templateDao) {
        this.authenticationContext = authenticationContext;
        this.emailSender = emailSender;
        this.customFieldManager = customFieldManager;
        this.groupManager = groupManager;
        this.projectRoleManager = projectRoleManager;
        this.issueManager = issueManager;
        this.userResolver = userResolver;
        this.templateDao = templateDao;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response sendEmail(final EmailDefinitionApi emailDefinition) {
        try {
                    
            // The login check comes before the body check, so an anonymous caller gets 401 even
            // when the body is missing.
            if (!authenticationContext.isLoggedInUser()) {
                return Response.status(Response.Status.UNAUTHORIZED).build();
            }
            if (emailDefinition == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            Issue issue = getIssue(emailDefinition.getIssue());
            // Throwing here rather than returning sends a missing issue through the catch below,
            // so the caller sees 500 with this message, not 404.
            if (issue == null) {
                throw new IllegalArgumentException("Issue not found for id or key: " + emailDefinition.getIssue());
            }
            
            EmailDefinition def = toEmailDefinition(issue, emailDefinition);
            emailSender.sendEmail(def, authenticationContext.getLoggedInUser());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return Response.status(500).entity(e.getMessage()).build();
        }
        return Response.ok().build();
    }


    private EmailDefinition toEmailDefinition(Issue issue, EmailDefinitionApi emailDefinition) {
        
        // These strings hold only plain user names and email addresses; tokens that are
        // Recipient.Type keys are left out here and handled by getRecipients.
        String to = getUsersAndEmailAddresses(emailDefinition.getTo());
        String cc = getUsersAndEmailAddresses(emailDefinition.getCc());
        String bcc = getUsersAndEmailAddresses(emailDefinition.getBcc());
        
        List<Recipient> toRecipients = getRecipients(emailDefinition.getTo());
        List<Recipient> ccRecipients = getRecipients(emailDefinition.getCc());
        List<Recipient> bccRecipients = getRecipients(emailDefinition.getBcc());
    
        Template template = getEmailTemplate(emailDefinition.getEmailTemplate());
        
        List<Attachment> attachments = getAttachments(issue, emailDefinition);
        
        
        EmailDefinitionImpl def = new EmailDefinitionImpl(issue, 
            toRecipients, 
            ccRecipients, 
            bccRecipients, 
            emailDefinition.getEmailOptions() == null ? new EmailOptions() : emailDefinition.getEmailOptions(), 
            emailDefinition.getEmailBody(), 
            emailDefinition.getEmailSubject(), authenticationContext.getLoggedInUser(), 
            to, cc, bcc, authenticationContext.getI18nHelper(), null, EmailSource.API);
        
        def.setEmailTemplate(template);
        // An empty attachment list is passed on as null, not as an empty array.
        def.setAttachmentObjects(attachments != null && !attachments.isEmpty() ? attachments.toArray(new Attachment[0]) : null);
        
        // Payload entries are added to the Velocity context; when a context already exists, putAll
        // makes payload values replace existing entries that share a key.
        if (emailDefinition.getPayload() != null && !emailDefinition.getPayload().isEmpty()) {
            if (def.getVelocityContext() == null) {
                // The payload is copied into a new HashMap, so later changes to the context do not
                // touch the request object's map.
                def.setVelocityContext(new HashMap<>(emailDefinition.getPayload()));
            } else {
                def.getVelocityContext().putAll(emailDefinition.getPayload());
            }
        }
        
        return def;
    }
    
    /**
     * A named attachment type wins over the explicit id list; if the name is set but getByName
     * finds no match, the result is empty and the ids are ignored.
     */
    private List<Attachment> getAttachments(Issue issue, EmailDefinitionApi emailDefinition) {
        List<Attachment> attachments = new LinkedList<>();
        if (StringUtils.isNotBlank(emailDefinition.getAddAttachments())) {
            AddAttachmentType aat = AddAttachmentType.getByName(emailDefinition.getAddAttachments());
            
            if (aat != null) {
                attachments = aat.filterAttachments(issue, null);
            }
        }  else if (emailDefinition.getAttachments() != null && !emailDefinition.getAttachments().isEmpty()) {
            // Ids are matched as strings against each attachment id's toString(), so "10200"
            // selects attachment 10200. Ids not on this issue are dropped without error, and
            // repeated ids collapse in the set.
            HashSet<String> ids = new HashSet<>(emailDefinition.getAttachments());
            for (Attachment attachment : issue.getAttachments()) {
                if (ids.contains(attachment.getId().toString())) {
                    attachments.add(attachment);
                }
            }
        }
        return attachments;
    }
    
    /**
     * Digit-only input is treated as a template id and anything else as a template name; null is
     * returned when nothing matches.
     */
    private Template getEmailTemplate(String emailTemplate) {
        Template template = null;
        if (StringUtils.isNumeric(emailTemplate)) {
            try {
                // Digits too long for a long, for example a 20-digit string, throw here and are
                // swallowed, leaving the template null.
                Long id = Long.parseLong(emailTemplate);
                template = templateDao.getById(id);
            } catch (NumberFormatException e) {
            }
        } else {
            Template [] hits = this.templateDao.filter("NAME = ?", emailTemplate);
            // When several templates share a name, the first returned by the DAO is used.
            template = hits == null || hits.length == 0 ? null : hits[0];
        }
        
        return template;
    }

    /**
     * Digit-only input such as "10001" is looked up as a numeric issue id; anything else, such as
     * "ABC-12", is looked up as an issue key.
     */
    private Issue getIssue(String issueIdOrKey) {
        Issue issue = null;
        if (StringUtils.isNumeric(issueIdOrKey)) {
            issue = issueManager.getIssueObject(Long.parseLong(issueIdOrKey));
        } else {
            issue = issueManager.getIssueObject(issueIdOrKey);
        }
        return issue;
    }
    
    private String getUsersAndEmailAddresses(List<String> recipientTokens) {
        
        StringBuilder sb = new StringBuilder();
        if (recipientTokens != null && !recipientTokens.isEmpty()) {
            for (String token : recipientTokens) {
                Recipient.Type type = Recipient.Type.fromKey(token);
                // A token counts only if it is not a Recipient.Type key and the resolver accepts
                // it as a user, a plain email address or an extended address.
                if (type == null && (userResolver.isUser(token) || userResolver.isEmailAddress(token) || userResolver.isExtendedEmailAddress(token))) {
                    if (userResolver.isExtendedEmailAddress(token)) {
                        // Extended addresses are reduced to their bare email address before they
                        // are joined.
                        token = userResolver.getEmailAddressFromExtendedAddress(token);
                    }
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(token);
                }
            }
        }
        return sb.toString();
        
    }
    
    

    /**
     * Returns an immutable empty list for null or empty input; otherwise it takes the values built
     * by Recipient.buildRecipients.
     */
    private List<Recipient> getRecipients(List<String> recipientTokens) {
        if (recipientTokens != null && !recipientTokens.isEmpty()) {
            Map<String, Recipient> recipientIndex = Recipient.buildRecipients(recipientTokens.toArray(new String[0]), customFieldManager, groupManager, projectRoleManager, authenticationContext.getI18nHelper());

            List<Recipient> recipients = new ArrayList<Recipient>(recipientIndex.values());
            // Sorting by Recipient's natural order gives a fixed order that does not depend on the
            // map's iteration order.
            Collections.sort(recipients);
            return recipients;
        } else {
            return Collections.emptyList();
        }
    }
  
}
