/*
 * Mutable holder for everything needed to send one issue email: the issue, parsed recipient lists,
 * raw To/Cc/Bcc strings, options, subject and body, sending user, i18n helper, attachments,
 * template, Velocity context, event data, source and comment. The first constructor takes the
 * values a workflow post function collects and leaves the rest null or false. The copy constructor
 * reads every value from another EmailDefinition through its getters. Callers can then replace
 * parts through setters, such as swapping in a reloaded issue before the email is sent.
 */
package com.evbeno.jira.plugin.emailissue.workflow;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.evbeno.jira.plugin.emailissue.action.EmailDefinition;
import com.evbeno.jira.plugin.emailissue.action.EmailOptions;
import com.evbeno.jira.plugin.emailissue.action.EmailSource;
import com.evbeno.jira.plugin.emailissue.action.Recipient;
import com.evbeno.jira.plugin.emailissue.entity.Template;

import java.util.List;
import java.util.Map;

public class EmailDefinitionImpl implements EmailDefinition {
    private Issue issue;
    /**
     * Recipients parsed from the configured selections, kept separately from the raw address
     * strings below.
     */
    private List<Recipient> recipientObjects;
    private List<Recipient> copyrecipientObjects;
    private List<Recipient> blindCopyrecipientObjects;
    private EmailOptions emailOptions;

    private String emailIssueBody;
    private String emailIssueSubject;
    private ApplicationUser remoteUser;

    /**
     * Raw To, Cc and Bcc text as configured, alongside the parsed recipient lists above.
     */
    private String emailIssueTo;
    private String emailIssueCc;
    private String emailIssueBcc;
    private String fromAddress;

    private I18nHelper i18nHelper;

    /**
     * Stays null unless the copy constructor or setAttachmentObjects supplies it; the first
     * constructor never sets it.
     */
    private Attachment[] attachmentObjects;

    /**
     * Null until set, so a definition built by the first constructor has no template until
     * setEmailTemplate is called.
     */
    private Template emailTemplate;

    /**
     * Holds whatever values the caller puts here for rendering; neither this class nor its
     * constructors add entries.
     */
    private Map<String, Object> velocityContext;

    private IssueEvent issueEvent;

    /**
     * The first constructor takes this value from its caller, and the post function passes the
     * globally configured event id.
     */
    private Long eventTypeId;

    /**
     * Records where the email was started from, for example EmailSource.WORKFLOW when the post
     * function builds it.
     */
    private EmailSource source;

    /**
     * Plain comment text; commentObject below holds the comment entity when one is available.
     */
    private String comment;

    private Comment commentObject;

    /**
     * Defaults to false unless it is copied from another definition or set through the setter.
     */
    private boolean hasExternalRecipients;
    
    /**
     * Neither constructor sets this flag, so it is false until setCustomerNotification is called.
     */
    private boolean customerNotification;

    /**
     * Leaves attachments, template, Velocity context, issue event, comment text and object, and
     * from address null, and both flags false; the caller sets them afterwards.
     */
    public EmailDefinitionImpl(Issue issue, List<Recipient> recipientObjects, List<Recipient> copyrecipientObjects
    		, List<Recipient> blindrecipientObjects, EmailOptions emailOptions, String emailIssueBody, String emailIssueSubject, ApplicationUser remoteUser
    		, String emailIssueTo, String emailIssueCc, String emailIssueBcc, I18nHelper i18nHelper, Long eventTypeId, EmailSource source) {
        this.issue = issue;
        this.recipientObjects = recipientObjects;
        this.copyrecipientObjects = copyrecipientObjects;
        this.blindCopyrecipientObjects = blindrecipientObjects;
        this.emailOptions = emailOptions;
        this.emailIssueBody = emailIssueBody;
        this.emailIssueSubject = emailIssueSubject;
        this.remoteUser = remoteUser;
        this.emailIssueTo = emailIssueTo;
        this.emailIssueCc = emailIssueCc;
        this.emailIssueBcc = emailIssueBcc;

        this.i18nHelper = i18nHelper;
        this.eventTypeId = eventTypeId;
        this.source = source;
    }

    /**
     * Takes each value from the given definition's getters, including the from address,
     * attachments and template that the first constructor leaves empty. customerNotification is
     * not read from the source and stays false.
     */
    public EmailDefinitionImpl(EmailDefinition emailDefinition) {
        this.issue = emailDefinition.getIssueObject();
        this.recipientObjects = emailDefinition.getRecipientObjects();
        this.copyrecipientObjects = emailDefinition.getCopyrecipientObjects();
        this.blindCopyrecipientObjects = emailDefinition.getBlindCopyrecipientObjects();
        this.emailOptions = emailDefinition.getEmailOptions();
        this.emailIssueBody = emailDefinition.getEmailIssueBody();
        this.emailIssueSubject = emailDefinition.getEmailIssueSubject();
        this.remoteUser = emailDefinition.getRemoteUser();
        this.emailIssueTo = emailDefinition.getEmailIssueTo();
        this.emailIssueCc = emailDefinition.getEmailIssueCc();
        this.emailIssueBcc = emailDefinition.getEmailIssueBcc();
        this.i18nHelper = emailDefinition.getI18n();
        this.attachmentObjects = emailDefinition.getAttachmentObjects();
        this.emailTemplate = emailDefinition.getEmailTemplate();
        this.velocityContext = emailDefinition.getVelocityContext();
        this.issueEvent = emailDefinition.getIssueEvent();
        this.eventTypeId = emailDefinition.getEventTypeId();
        this.source = emailDefinition.getSource();
        this.comment = emailDefinition.getComment();
        this.commentObject = emailDefinition.getCommentObject();
        this.hasExternalRecipients = emailDefinition.isHasExternalRecipients();
        this.fromAddress = emailDefinition.getFromAddress();
    }

    public Attachment[] getAttachmentObjects() {
        return attachmentObjects;
    }

    public void setAttachmentObjects(Attachment[] attachmentObjects) {
        this.attachmentObjects = attachmentObjects;
    }

    public List<Recipient> getCopyrecipientObjects() {
        return copyrecipientObjects;
    }

    public String getEmailIssueBody() {
        return emailIssueBody;
    }

    public String getEmailIssueCc() {
        return emailIssueCc;
    }

    public String getEmailIssueSubject() {
        return emailIssueSubject;
    }

    public String getEmailIssueTo() {
        return emailIssueTo;
    }

    public EmailOptions getEmailOptions() {
        return emailOptions;
    }

    /**
     * Returns the helper given to the constructor or to setI18nHelper.
     */
    public I18nHelper getI18n() {
        return i18nHelper;
    }

    public Issue getIssueObject() {
        return issue;
    }

    public List<Recipient> getRecipientObjects() {
        return recipientObjects;
    }

    public ApplicationUser getRemoteUser() {
        return remoteUser;
    }

    public Template getEmailTemplate() {
        return emailTemplate;
    }

    public void setEmailTemplate(Template emailTemplate) {
        this.emailTemplate = emailTemplate;
    }

    public Map<String, Object> getVelocityContext() {
        return velocityContext;
    }

    public void setVelocityContext(Map<String, Object> velocityContext) {
        this.velocityContext = velocityContext;
    }

    public IssueEvent getIssueEvent() {
        return issueEvent;
    }

    public void setIssueEvent(IssueEvent issueEvent) {
        this.issueEvent = issueEvent;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public void setEventTypeId(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public List<Recipient> getBlindCopyrecipientObjects() {
        return blindCopyrecipientObjects;
    }

    public void setBlindCopyrecipientObjects(
            List<Recipient> blindCopyrecipientObjects) {
        this.blindCopyrecipientObjects = blindCopyrecipientObjects;
    }

    public String getEmailIssueBcc() {
        return emailIssueBcc;
    }

    public void setEmailIssueBcc(String emailIssueBcc) {
        this.emailIssueBcc = emailIssueBcc;
    }

    public EmailSource getSource() {
        return source;
    }

    /**
     * Replaces the issue after construction; AsyncPostFunctionExecutor uses it to store the
     * reloaded issue that passed the JQL match.
     */
    public void setIssue(Issue issue) {
        this.issue = issue;
    }
    
    public void setRecipientObjects(List<Recipient> recipientObjects) {
    	this.recipientObjects = recipientObjects;
    }
    
    public void setCopyrecipientObjects(List<Recipient> copyrecipientObjects) {
    	this.copyrecipientObjects = copyrecipientObjects;
    }

    public void setEmailOptions(EmailOptions emailOptions) {
        this.emailOptions = emailOptions;
    }

    public void setEmailIssueBody(String emailIssueBody) {
        this.emailIssueBody = emailIssueBody;
    }

    public void setEmailIssueSubject(String emailIssueSubject) {
        this.emailIssueSubject = emailIssueSubject;
    }

    public void setRemoteUser(ApplicationUser remoteUser) {
        this.remoteUser = remoteUser;
    }

    public void setEmailIssueTo(String emailIssueTo) {
        this.emailIssueTo = emailIssueTo;
    }

    public void setEmailIssueCc(String emailIssueCc) {
        this.emailIssueCc = emailIssueCc;
    }

    public void setI18nHelper(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    public void setSource(EmailSource source) {
        this.source = source;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isHasExternalRecipients() {
        return hasExternalRecipients;
    }

    public void setHasExternalRecipients(boolean hasExternalRecipients) {
        this.hasExternalRecipients = hasExternalRecipients;
    }

    /**
     * The comment entity, when known, as opposed to the plain text from getComment.
     */
    public Comment getCommentObject() {
        return commentObject;
    }

    public void setCommentObject(Comment commentObject) {
        this.commentObject = commentObject;
    }

    public boolean isCustomerNotification() {
        return customerNotification;
    }

    public void setCustomerNotification(boolean customerNotification) {
        this.customerNotification = customerNotification;
    }

	/**
	 * Only the copy constructor or setFromAddress gives this a value; otherwise it is null.
	 */
	@Override
	public String getFromAddress() {
		return this.fromAddress;
	}
	
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

}
