/*
 * Extends the template view of an issue with data that email templates read directly: issue links,
 * the plugin's audit log, comments, custom fields and worklogs. Each getter queries its service
 * when called, so repeated calls repeat the lookup. The extra services are held only to feed these
 * getters. Audit log entries are wrapped in AuditLogBean objects, which receive this issue, the
 * date formatter, the i18n helper and the other stored services.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.sal.api.ApplicationProperties;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.audit.AuditLogBean;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogEntry;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;

import java.util.ArrayList;
import java.util.List;

public class EnhancedTemplateIssue extends ImageSafeTemplateIssue {
    private final CustomFieldManager customFieldManager;
    private final IssueLinkManager issueLinkManager;
    private final JiraAuthenticationContext authContext;
    private final AuditLogDao auditLogDao;
    private final TemplateDao templateDao;
    private final AvatarService avatarService;
    private final UserResolver userResolver;
    private final ApplicationProperties applicationProperties;
    private final DateTimeFormatter dateTimeFormatter;
    private final I18nHelper i18nHelper;

    public EnhancedTemplateIssue(Issue issue, String baseUrl, FieldLayoutManager fieldLayoutManager,
                                 RendererManager rendererManager, CustomFieldManager customFieldManager, JiraDurationUtils jiraDurationUtils,
                                 AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory, IssueLinkManager issueLinkManager, JiraAuthenticationContext authContext, AuditLogDao auditLogDao, AvatarService avatarService, UserResolver userResolver, ApplicationProperties applicationProperties, DateTimeFormatter dateTimeFormatter, TemplateDao templateDao) {
        super(issue, baseUrl, fieldLayoutManager, rendererManager, customFieldManager, jiraDurationUtils, aggregateTimeTrackingCalculatorFactory);
        this.issueLinkManager = issueLinkManager;
        this.authContext = authContext;
        this.auditLogDao = auditLogDao;
        this.avatarService = avatarService;
        this.userResolver = userResolver;
        this.applicationProperties = applicationProperties;
        this.dateTimeFormatter = dateTimeFormatter;
        // The i18n helper is taken once from the authentication context at construction and reused
        // for every audit log bean.
        this.i18nHelper = authContext.getI18nHelper();
        this.templateDao = templateDao;
        this.customFieldManager = customFieldManager;
    }

    public LinkCollection getLinkCollection() {
        // Links are collected as the logged-in user sees them.
        LinkCollection lc = this.issueLinkManager.getLinkCollection(this, authContext.getLoggedInUser());

        for (IssueLinkType lt:lc.getLinkTypes()) {
            lc.getInwardIssues(lt.getName());
            lc.getOutwardIssues(lt.getName());
        }

        // Returns null instead of an empty collection when the issue has no link types, so a
        // template can test for links with a null check.
        return lc.getLinkTypes() != null && !lc.getLinkTypes().isEmpty() ? lc : null;
    }
    
    public List<AuditLogBean> getAuditLog() {
        ArrayList<AuditLogBean> auditLogBeans = new ArrayList<AuditLogBean>();

        // Selects entries whose ISSUE_ID equals this issue's id, newest first by descending ID. A
        // null or empty result yields an empty list, never null.
        AuditLogEntry[] hits = auditLogDao.filterAndOrder("ISSUE_ID = ?", "ID DESC", this.getId());
        
        if (hits != null && hits.length > 0) {
            for (AuditLogEntry ale:hits) {
                AuditLogBean alb = new AuditLogBean(this, ale, dateTimeFormatter, i18nHelper, avatarService, userResolver, applicationProperties, templateDao);
                auditLogBeans.add(alb);
            }
        }
        
        return auditLogBeans;
    }    
    

    public List<Comment> getComments() {
        return ComponentAccessor.getCommentManager().getComments(this);
    }

    public List<CustomField> getCustomFields() {
        return customFieldManager.getCustomFieldObjects(this);
    }

    public Comment getLastComment() {
        List<Comment> comments = getComments();
        // Takes the last element of the list returned by the comment manager, or null when there
        // are no comments.
        return comments.isEmpty() ? null : comments.get(comments.size() - 1);
    }

    public List<Worklog> getWorklogs() {
        return ComponentAccessor.getWorklogManager().getByIssue(this);
    }
}
