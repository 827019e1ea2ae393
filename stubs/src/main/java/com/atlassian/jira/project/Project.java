/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import org.ofbiz.core.entity.GenericValue;

public interface Project {

	Long getId();

	String getKey();

	String getName();

	ApplicationUser getProjectLead();

	Collection<IssueType> getIssueTypes();

	Collection<Version> getVersions();

	Collection<ProjectComponent> getProjectComponents();

	/** The project as its stored entity. */
	GenericValue getGenericValue();
}
