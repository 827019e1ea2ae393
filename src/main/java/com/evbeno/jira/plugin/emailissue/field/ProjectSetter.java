/*
 * Moves an issue to a project named by the value, given as a project key or a project name.
 * getProject finds the project. It is set only when the issue's reporter holds the create-issues
 * permission in it; otherwise, or when nothing matches, the issue keeps its project.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;

import org.apache.commons.lang3.StringUtils;

public class ProjectSetter extends AbstractIssueFieldSetter{

    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;


    public ProjectSetter(PermissionManager permissionManager, ProjectManager projectManager) {
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
    }

    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue != null && StringUtils.isNotBlank(value)) {
            Project project = getProject(value);

            if (project != null && permissionManager.hasPermission(
                    ProjectPermissions.CREATE_ISSUES, project, issue.getReporterUser())) {
                issue.setProjectObject(project);
            }
        }
    }

    private Project getProject(String value) {
        // Lookup order: key ignoring case, then exact name, then a scan of every project comparing
        // key or name without case, which also catches names that differ only in case.
        Project project = projectManager.getProjectObjByKeyIgnoreCase(value);
        if (project == null) {
            project = projectManager.getProjectObjByName(value);
            if (project == null) {
                for (Project p: projectManager.getProjectObjects()) {
                    if (p.getKey().equalsIgnoreCase(value) || p.getName().equalsIgnoreCase(value)) {
                        project = p;
                        break;
                    }
                }
            }
        }
        return project;
    }

}
