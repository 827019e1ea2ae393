/*
 * Adds one project component, matched by name ignoring case, to the issue's components. When the
 * component is newly added, the component lead may also become the assignee. That happens only if
 * the issue has no assignee, the component's assignee type is component lead, a lead exists, and
 * the lead holds the assignable permission on the issue. Text with no matching component, or a
 * component already present, changes nothing.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.AssigneeTypes;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class ComponentsSetter extends AbstractIssueFieldSetter {


    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue == null || StringUtils.isBlank(value))
            return;
        ProjectComponent component = null;
        // The first component whose name matches, ignoring case, is used; later components with
        // the same name are never reached.
        for (ProjectComponent c : issue.getProjectObject().getProjectComponents()) {
            if (value.equalsIgnoreCase(c.getName())) {
                component = c;
                break;
            }
        }
        if (component != null) {
            Collection<ProjectComponent> issueComponents = issue.getComponents();
            if (issueComponents == null) {
                issueComponents = new ArrayList<ProjectComponent>();
            }
            // Because the auto-assignment sits inside this branch, writing a component already on
            // the issue never triggers it.
            if (!issueComponents.contains(component)) {
                issueComponents.add(component);
                issue.setComponent(issueComponents);

                // when issue assignee is not set, assign the issue to the component lead of the matched component.
                if (issue.getAssignee() == null && component.getAssigneeType() == AssigneeTypes.COMPONENT_LEAD &&
                        component.getComponentLead() != null &&
                        isAssignable(issue, component.getComponentLead())) {

                    issue.setAssignee(component.getComponentLead());
                }
            }
        }
    }

    /**
     * The check goes through the global permission manager, testing the assignable-user project
     * permission for the lead against this particular issue.
     */
    private boolean isAssignable(MutableIssue issue, ApplicationUser componentLead) {
        boolean assignable = false;

        assignable = ComponentAccessor.getPermissionManager()
                .hasPermission(ProjectPermissions.ASSIGNABLE_USER, issue,componentLead);

        return assignable;
    }

}
