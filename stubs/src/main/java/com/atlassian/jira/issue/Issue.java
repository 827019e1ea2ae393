/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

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

/**
 * An issue as the plug-in reads it.
 */
public interface Issue {

	Long getId();

	String getKey();

	String getSummary();

	String getDescription();

	Long getProjectId();

	Project getProjectObject();

	String getIssueTypeId();

	IssueType getIssueType();

	Status getStatus();

	ApplicationUser getReporter();

	ApplicationUser getReporterUser();

	ApplicationUser getAssignee();

	Collection<ProjectComponent> getComponents();

	Collection<Version> getAffectedVersions();

	Collection<Version> getFixVersions();

	Set<Label> getLabels();

	Collection<Attachment> getAttachments();

	Object getCustomFieldValue(CustomField customField);

	Long getSecurityLevelId();

	/** The issue's security level entity (its "name" field is read), or null. */
	GenericValue getSecurityLevel();

	IssueRenderContext getIssueRenderContext();

	/** The issue as its stored entity. */
	GenericValue getGenericValue();

	/** Seconds first estimated, or null. */
	Long getOriginalEstimate();

	/** Seconds still estimated, or null. */
	Long getEstimate();

	/** Seconds logged, or null. */
	Long getTimeSpent();
}
