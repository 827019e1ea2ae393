/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.Set;
import org.ofbiz.core.entity.GenericValue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;

/**
 * The issue as e-mail templates see it: every Issue method hands on to the wrapped issue, plus
 * the rendered description and time-tracking values as text.
 */
public class TemplateIssue implements Issue {
	private final Issue issue;
	protected final FieldLayoutManager fieldLayoutManager;
	protected final RendererManager rendererManager;
	protected final CustomFieldManager customFieldManager;
	protected final JiraDurationUtils jiraDurationUtils;
	protected final AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory;

	public TemplateIssue(Issue issue, FieldLayoutManager fieldLayoutManager, RendererManager rendererManager,
			CustomFieldManager customFieldManager, JiraDurationUtils jiraDurationUtils,
			AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory) {
		this.issue = issue;
		this.fieldLayoutManager = fieldLayoutManager;
		this.rendererManager = rendererManager;
		this.customFieldManager = customFieldManager;
		this.jiraDurationUtils = jiraDurationUtils;
		this.aggregateTimeTrackingCalculatorFactory = aggregateTimeTrackingCalculatorFactory;
	}

	/**
	 * The description rendered by the renderer its field uses for this issue ("" when there is no
	 * description).
	 */
	public String getHtmlDescription() {
		String description = issue.getDescription();
		if (description == null) {
			return "";
		}
		FieldLayout layout = fieldLayoutManager.getFieldLayout(issue);
		FieldLayoutItem item = layout == null ? null : layout.getFieldLayoutItem("description");
		String rendererType = item == null ? null : item.getRendererType();
		return rendererManager.getRenderedContent(rendererType, description, issue.getIssueRenderContext());
	}

	/** The original estimate in words of the helper's locale; null when there is none. */
	public String getNiceTimeOriginalEstimate(I18nHelper i18n) {
		return niceTime(issue.getOriginalEstimate(), i18n);
	}

	/** The remaining estimate in words of the helper's locale; null when there is none. */
	public String getNiceTimeEstimate(I18nHelper i18n) {
		return niceTime(issue.getEstimate(), i18n);
	}

	/** The time spent in words of the helper's locale; null when there is none. */
	public String getNiceTimeSpent(I18nHelper i18n) {
		return niceTime(issue.getTimeSpent(), i18n);
	}

	private String niceTime(Long seconds, I18nHelper i18n) {
		return seconds == null ? null : jiraDurationUtils.getFormattedDuration(seconds, i18n.getLocale());
	}

	// BEGIN Issue delegation
	@Override
	public Long getId() {
		return issue.getId();
	}

	@Override
	public String getKey() {
		return issue.getKey();
	}

	@Override
	public String getSummary() {
		return issue.getSummary();
	}

	@Override
	public String getDescription() {
		return issue.getDescription();
	}

	@Override
	public Long getProjectId() {
		return issue.getProjectId();
	}

	@Override
	public Project getProjectObject() {
		return issue.getProjectObject();
	}

	@Override
	public String getIssueTypeId() {
		return issue.getIssueTypeId();
	}

	@Override
	public IssueType getIssueType() {
		return issue.getIssueType();
	}

	@Override
	public Status getStatus() {
		return issue.getStatus();
	}

	@Override
	public ApplicationUser getReporter() {
		return issue.getReporter();
	}

	@Override
	public ApplicationUser getReporterUser() {
		return issue.getReporterUser();
	}

	@Override
	public ApplicationUser getAssignee() {
		return issue.getAssignee();
	}

	@Override
	public Collection<ProjectComponent> getComponents() {
		return issue.getComponents();
	}

	@Override
	public Collection<Version> getAffectedVersions() {
		return issue.getAffectedVersions();
	}

	@Override
	public Collection<Version> getFixVersions() {
		return issue.getFixVersions();
	}

	@Override
	public Set<Label> getLabels() {
		return issue.getLabels();
	}

	@Override
	public Collection<Attachment> getAttachments() {
		return issue.getAttachments();
	}

	@Override
	public Object getCustomFieldValue(CustomField customField) {
		return issue.getCustomFieldValue(customField);
	}

	@Override
	public Long getSecurityLevelId() {
		return issue.getSecurityLevelId();
	}

	@Override
	public GenericValue getSecurityLevel() {
		return issue.getSecurityLevel();
	}

	@Override
	public IssueRenderContext getIssueRenderContext() {
		return issue.getIssueRenderContext();
	}

	@Override
	public GenericValue getGenericValue() {
		return issue.getGenericValue();
	}

	@Override
	public Long getOriginalEstimate() {
		return issue.getOriginalEstimate();
	}

	@Override
	public Long getEstimate() {
		return issue.getEstimate();
	}

	@Override
	public Long getTimeSpent() {
		return issue.getTimeSpent();
	}
	// END Issue delegation
}
