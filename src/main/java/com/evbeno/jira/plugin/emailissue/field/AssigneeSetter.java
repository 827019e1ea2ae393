/*
 * Resolves a text value to a user and makes that user the assignee. The value is tried in a fixed
 * order: as a user name, then as a plain email address, then as an extended address from which the
 * bare email is taken. Email matches use the first user found for that address.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;

import org.apache.commons.lang3.StringUtils;

public class AssigneeSetter extends AbstractIssueFieldSetter {

    private final UserResolver userResolver;
    private final UserManager userManager;

    public AssigneeSetter(UserResolver userResolver,UserManager userManager) {
        this.userResolver = userResolver;
        this.userManager = userManager;
    }

    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue == null || StringUtils.isBlank(value))
            return;


        ApplicationUser user = null;
        // The order matters for a value that passes more than one check, because the first branch
        // that matches decides the lookup.
        if (userResolver.isUser(value)) {
            user = userManager.getUserByName(value);
        } else if (userResolver.isEmailAddress(value)) {
            user = userResolver.getFirstApplicationUserForEmailAddress(value);
        } else if (userResolver.isExtendedEmailAddress(value)) {
            String emailAddress = userResolver.getEmailAddressFromExtendedAddress(value);
            user = userResolver.getFirstApplicationUserForEmailAddress(emailAddress);
        }
        // If no user is found, any assignee already set is kept.
        if (user != null) {
            issue.setAssignee(user);
        }

    }

}
