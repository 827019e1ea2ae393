/*
 * Wraps the MessageHandlerContext given to the mail handler and forwards each call to it. It also
 * remembers what those calls produced: the issue created or commented on, the comment, the acting
 * user and the names of stored attachments. Before storing an attachment it reads the original
 * mail message, so an inline image can be renamed from its Content-ID. Callers run the handler
 * against this wrapper, then read the recorded results and any comment properties gathered through
 * addCommentProperty. Nothing is ever reset, so each instance serves the one message it was built
 * with.
 */
package com.evbeno.jira.plugin.emailissue.handler;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.service.util.handler.MessageHandlerContext;
import com.atlassian.jira.service.util.handler.MessageHandlerExecutionMonitor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.web.util.AttachmentException;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.Message;

public class IssueSupportingMessageHandlerContext implements MessageHandlerContext {

    /**
     * Used only to look up inline part filenames and their Content-IDs when attachments are
     * created.
     */
    private final Message message;
    /**
     * Every MessageHandlerContext call goes here; setContext replaces it without clearing anything
     * already recorded.
     */
    private MessageHandlerContext context;

    private Issue issueAffected;
    private Comment commentAdded;
    private ApplicationUser actingUser;
    private AuditLogEntry auditLogEntry;
    private List<String> attachmentNames = new LinkedList<>();
    private Map<String, Map <String, JSONObject>> commentProperties = new HashMap<>();

    public IssueSupportingMessageHandlerContext(MessageHandlerContext context, javax.mail.Message message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public ApplicationUser createUser(String s, String s1, String s2, String s3, Integer integer) throws PermissionException, CreateException {
        return context.createUser(s, s1, s2, s3, integer);
    }

    public MessageHandlerContext getContext() {
        return context;
    }

    public void setContext(MessageHandlerContext context) {
        this.context = context;
    }

    /**
     * The comment, issue and user are recorded even when the delegate returns null. Each call
     * overwrites the previous record.
     */
    @Override
    public Comment createComment(Issue issue, ApplicationUser applicationUser, String text, boolean b) {
        commentAdded = context.createComment(issue, applicationUser, text,  b);
        issueAffected = issue;
        actingUser = applicationUser;
        return commentAdded;
    }

    /**
     * If the delegate throws CreateException, nothing is recorded. A later createComment on
     * another issue replaces issueAffected.
     */
    @Override
    public Issue createIssue(ApplicationUser applicationUser, Issue issue) throws CreateException {
        issueAffected = context.createIssue(applicationUser, issue);
        actingUser = applicationUser;
        return issueAffected;
    }

    @Override
    public ChangeItemBean createAttachment(File file, String filename, String contentType, ApplicationUser applicationUser, Issue issue) throws AttachmentException {
        //changing name of attachment,
        //if it is  in-line, and taking this from original  message
        try {
            // Maps inline part filenames to Content-IDs. When the given filename is one of them,
            // the stored name is built from both. Any failure is caught and the caller's name is
            // kept.
            Map<String, String> filenames = RichTextMailUtils.getFilenamesWithCid(message);
            if (filenames != null && filenames.containsKey(filename)) {
                String cid = filenames.get(filename);
                filename = RichTextMailUtils.buildAttachmentName(filename, cid);

            }

        } catch (Exception e) {

        }
        ChangeItemBean changeItem = context.createAttachment(file, filename, contentType, applicationUser, issue);
        // A null result from the delegate adds no name, so the list holds only names of
        // attachments the delegate returned a change item for.
        if(changeItem!=null) {
            attachmentNames.add(filename);
        }
        return changeItem;
    }

    @Override
    public boolean isRealRun() {
        return context.isRealRun();
    }

    @Override
    public MessageHandlerExecutionMonitor getMonitor() {
        return context.getMonitor();
    }

    public Issue getIssueAffected() {
        return issueAffected;
    }

    public void setIssueAffected(Issue issueAffected) {
        this.issueAffected = issueAffected;
    }

    public Comment getCommentAdded() {
        return commentAdded;
    }

    public ApplicationUser getActingUser() {
        return actingUser;
    }

    /**
     * Creates the inner map the first time an entity name is seen; a repeated key for the same
     * entity replaces the earlier value.
     */
    public void addCommentProperty(String entityName, String key, JSONObject value) {
        Map<String, JSONObject > property = commentProperties.get(entityName);
        if(property==null) {
            property = new HashMap<>();
            commentProperties.put(entityName, property);
        }
        property.put(key, value);
    }

    public AuditLogEntry getAuditLogEntry() {
        return auditLogEntry;
    }

    public void setAuditLogEntry(AuditLogEntry auditLogEntry) {
        this.auditLogEntry = auditLogEntry;
    }

    /**
     * Returns the live list rather than a copy, so additions by callers show up here too.
     */
    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public Map<String, Map<String, JSONObject>> getCommentProperties() {
        return commentProperties;
    }
}
