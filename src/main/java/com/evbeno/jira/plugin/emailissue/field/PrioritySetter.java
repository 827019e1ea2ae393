/*
 * Sets an issue's priority to the first configured priority whose name equals the value, ignoring
 * case. A null issue, a blank value or a name that matches no priority leaves the priority
 * unchanged.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.priority.Priority;

import org.apache.commons.lang3.StringUtils;

public class PrioritySetter extends AbstractIssueFieldSetter {

    private final PriorityManager priorityManager;


    public PrioritySetter(PriorityManager priorityManager) {
        this.priorityManager = priorityManager;
    }

    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue != null && StringUtils.isNotBlank(value)) {
            for (Priority priority : priorityManager.getPriorities()) {
                if (value.equalsIgnoreCase(priority.getName())) {
                    issue.setPriorityObject(priority);
                    break;
                }
            }
        }
    }
}
