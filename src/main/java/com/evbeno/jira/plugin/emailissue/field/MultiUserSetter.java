/*
 * Adds one user to a multi-user custom field, resolving the user from the value with the inherited
 * lookup. The user is added to the field's current collection, or to a new set when the field has
 * no value, and the collection is written back, so earlier users stay selected. An unresolved user
 * or a null field changes nothing.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;

import java.util.Collection;
import java.util.HashSet;

public class MultiUserSetter extends UserSetter {

    protected MultiUserSetter(CustomFieldManager customFieldManager, UserResolver userResolver, UserManager userManager) {
        super(customFieldManager, userResolver, userManager);
    }

    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField customField, String value) {
        ApplicationUser user = getApplicationUser(value);

        if (user != null && customField != null) {

            Collection<ApplicationUser> currentValue = (Collection<ApplicationUser>) issue.getCustomFieldValue(customField);
            if (currentValue == null) {
                currentValue = new HashSet<ApplicationUser>();
            }

            currentValue.add(user);
            issue.setCustomFieldValue(customField, currentValue);
        }

    }
}
