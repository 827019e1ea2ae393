/*
 * A variant of FieldRendererImpl that keeps every inherited behaviour except custom field
 * rendering, which it overrides to yield the field's raw value as plain toString text.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserPropertyManager;
import com.evbeno.jira.plugin.emailissue.workflow.IssueTransitioner;

public class RawFieldRendererImpl extends FieldRendererImpl {

	public RawFieldRendererImpl(CustomFieldManager customFieldManager,
			JiraAuthenticationContext authContext,
			FieldLayoutManager fieldLayoutManager, RendererManager rendererManager,
			UserPropertyManager userPropertyManager, IssueTransitioner issueTransitioner,
			DateTimeFormatterFactory dateTimeFormatterFactory) {
		super(customFieldManager, authContext, fieldLayoutManager, rendererManager, userPropertyManager,
				issueTransitioner, dateTimeFormatterFactory);
	}

	@Override
	public String renderCustomField(Issue issue, String fieldKey) {
        // The object from renderCustomFieldAsObject is turned into text with toString. A null
        // value stays null and does not become the text "null".
        final Object value = renderCustomFieldAsObject(issue, fieldKey);
        return null == value ? null : value.toString();	
	}
	
	
}
