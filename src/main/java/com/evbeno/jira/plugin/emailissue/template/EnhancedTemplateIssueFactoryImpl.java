/*
 * Builds EnhancedTemplateIssue objects from JIRA services that are supplied once through the
 * constructor and kept in fields. Each createTemplateIssue call reads the JIRA base URL and passes
 * it, together with the stored services, into a new wrapper around the given issue. Nothing
 * issue-specific is kept between calls, so one factory can serve every issue.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraDurationUtils;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;
import com.evbeno.jira.plugin.emailissue.entity.AuditLogDao;
import com.evbeno.jira.plugin.emailissue.entity.TemplateDao;

public class EnhancedTemplateIssueFactoryImpl implements EnhancedTemplateIssueFactory {
    private FieldLayoutManager fieldLayoutManager;
    private RendererManager rendererManager;
    private CustomFieldManager customFieldManager;
    private JiraDurationUtils jiraDurationUtils;
    private AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory;
    /**
     * JIRA's own application properties, used here only to read the base URL. The SAL properties
     * field below is a different type and is handed unchanged to each template issue.
     */
    private ApplicationProperties applicationProperties;
    private JiraAuthenticationContext authenticationContext;
    private final IssueLinkManager issueLinkManager;
    private final AuditLogDao auditLogDao;
    private final AvatarService avatarService;
    private final UserResolver userResolver;
    private final com.atlassian.sal.api.ApplicationProperties salApplicationProperties;
    private final DateTimeFormatter dateTimeFormatter;
    private final TemplateDao templateDao;

    public EnhancedTemplateIssueFactoryImpl(FieldLayoutManager fieldLayoutManager, RendererManager rendererManager,
                                            CustomFieldManager customFieldManager, AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory,
                                            ApplicationProperties applicationProperties, JiraAuthenticationContext authenticationContext, IssueLinkManager issueLinkManager, AuditLogDao auditLogDao, AvatarService avatarService, UserResolver userResolver, com.atlassian.sal.api.ApplicationProperties salApplicationProperties, DateTimeFormatter dateTimeFormatter, TemplateDao templateDao) {
        this.fieldLayoutManager = fieldLayoutManager;
        this.rendererManager = rendererManager;
        this.customFieldManager = customFieldManager;
        this.auditLogDao = auditLogDao;
        this.avatarService = avatarService;
        this.userResolver = userResolver;
        this.salApplicationProperties = salApplicationProperties;
        this.dateTimeFormatter = dateTimeFormatter;
        this.templateDao = templateDao;
        // Duration utilities are fetched from the component accessor instead of being injected.
        // This field therefore depends on JIRA's component registry when the factory is
        // constructed.
        this.jiraDurationUtils = (JiraDurationUtils) ComponentAccessor.getComponentOfType(JiraDurationUtils.class);
        this.authenticationContext = authenticationContext;
        this.issueLinkManager = issueLinkManager;
        this.aggregateTimeTrackingCalculatorFactory = aggregateTimeTrackingCalculatorFactory;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public TemplateIssue createTemplateIssue(Issue issue) {
        // Read on every call, so a changed base URL applies to the next issue built.
        String baseUrl = this.applicationProperties.getString("jira.baseurl");
        TemplateIssue templateIssue = new EnhancedTemplateIssue(issue, baseUrl, this.fieldLayoutManager, this.rendererManager, this.customFieldManager, this.jiraDurationUtils, this.aggregateTimeTrackingCalculatorFactory, this.issueLinkManager, this.authenticationContext, this.auditLogDao, this.avatarService, this.userResolver, this.salApplicationProperties, this.dateTimeFormatter, this.templateDao);

        return templateIssue;
    }
}
