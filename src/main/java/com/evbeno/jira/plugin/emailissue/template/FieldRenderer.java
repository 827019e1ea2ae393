package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

/**
 * Class that helps render fields on email templates. 
 */
public interface FieldRenderer
{

    /**
     * Return Custom Field renderer text
     *
     * @param issue           - Issue containing data from custom field
     * @param customFieldType - Type of custom field to render
     * @return Rendered text of the custom field type.
     */
    String renderCustomField(Issue issue, String customFieldType);

    /**
     * Return list of versions as text
     *
     * @param versions - List of versions to render
     * @return Rendered text of version list
     */
    String renderVersions(Collection<Version> versions);

    /**
     * Return list of components as text
     *
     * @param components - List of components to render
     * @return Rendered text of ProjectComponent list
     */
    String renderComponents(Collection<ProjectComponent> components);

    /**
     * Render labels
     *
     * @param labels list of labels to be rendered
     * @return rendered string
     */
    String renderLabels(Collection<Label> labels);

    /**
     * Return security level name as string, if one is set on the issue
     *
     * @param securityLevel - Security level of the issue
     * @return Rendered security level text
     */
    String renderSecurityLevel(GenericValue securityLevel);

    /**
     * Return description of the issue type or constant
     *
     * @param constant - Issue type or constant that needs to be rendered
     * @return Rendered text representing the constant
     */
    String renderIssueConstant(IssueConstant constant);

    /**
     * Return user display name
     *
     * @param user - User whose display name should be rendered
     * @return User's display name
     */
    String renderUser(User user);

    /**
     * Return user display name
     *
     * @param applicationUser - User whose display name should be rendered
     * @return User's display name
     */
    String renderUser(ApplicationUser applicationUser);

    /**
     * Return datetime of the issue in JIRA date format
     *
     * @param dateTime Date in timestamp format that needs to be rendered.
     * @return Date rendered in JIRA date time format
     */
    String renderDateTime(Timestamp dateTime);

    /**
     * Return text rendering of the estimated time to resolve the issue
     *
     * @param templateIssue Issue that needs to be rendered
     * @param i18nHelper    i18n Helper
     * @return Text rendering of the amount of work
     */
    String renderEstimate(TemplateIssue templateIssue, I18nHelper i18nHelper);

    /**
     * Return text rendering of the estimated time left to resolve the issue
     *
     * @param templateIssue Issue that needs to be rendered
     * @param i18nHelper    i18n Helper
     * @return Text rendering of the amount of work
     */
    String renderRemainingEstimate(TemplateIssue templateIssue, I18nHelper i18nHelper);


    /**
     * Return text rendering of the work logged to resolve the issue
     *
     * @param templateIssue Issue that needs to be rendered
     * @param i18nHelper    i18n Helper
     * @return Text rendering of the amount of work
     */
    String renderWorklog(TemplateIssue templateIssue, I18nHelper i18nHelper);

    /**
     * Render custom field directly
     */
    Object renderCustomFieldAsObject(Issue issue, String customFieldId);

    /**
     * Get a reference to I18Helper bean for a given locale string.
     */
    I18nHelper getI18nBean(String localeStr);

    /**
     * Render collection in reverse order
     */
    List reverse(List list);

    /**
     * Render available actions in JIRA workflows
     */
    List<ActionDescriptor> getWorkflowActions(Issue issue);

    /**
     * Customer portal link for the issue, returned as text for use in templates.
     */
    String getLinkToCustomerPortal(Issue issue);

    /**
     * Link to this issue inside the customer portal, returned as text for use in templates.
     */
    String getLinkToIssueInCustomerPortal(Issue issue);
}
