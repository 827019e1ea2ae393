/*
 * Adds one group, found by name through UserManager, to a multi-group custom field while keeping
 * the groups already on the issue.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.HashSet;

public class GroupSetter extends CustomFieldSetter {

    private final UserManager userManager;


    protected GroupSetter(CustomFieldManager customFieldManager, UserManager userManager) {
        super(customFieldManager);
        this.userManager = userManager;
    }

    /**
     * An unknown group name leaves the field unchanged. An empty field starts a new HashSet,
     * otherwise the current collection is extended, and it is then stored back on the issue.
     */
    protected void setValueInIssue(MutableIssue issue, CustomField customField, String value) {
        Group group = userManager.getGroup(value);
        if (group != null) {
            Collection<Group> groups = (Collection<Group>) issue.getCustomFieldValue(customField);
            if (groups == null) {
                groups = new HashSet<Group>();
            }
            groups.add(group);
            issue.setCustomFieldValue(customField, groups);
        }
    }
}
