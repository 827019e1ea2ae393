/*
 * Replaces an issue's reporter with a user resolved from the value. The value is tried in order as
 * a user name, as a plain email address, and as an extended address from which the email address
 * is taken. For both email forms the first user with that address is chosen. A value of none of
 * these forms, or one that finds no user, leaves the reporter unchanged.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;

import org.apache.commons.lang3.StringUtils;

public class ReporterSetter extends AbstractIssueFieldSetter {

    private final UserResolver userResolver;
    private final UserManager userManager;

    public ReporterSetter(UserResolver userResolver, UserManager userManager) {
        this.userResolver = userResolver;
        this.userManager = userManager;
    }

    @Override
    public void write(MutableIssue issue, String field, String value) {
        if (issue != null && StringUtils.isNotBlank(value)) {
            ApplicationUser user = null;
            if (userResolver.isUser(value)) {
            // user name
                user = userManager.getUserByName(value);
            } else if (userResolver.isEmailAddress(value)) {
                user = userResolver.getFirstApplicationUserForEmailAddress(value);
            } else if (userResolver.isExtendedEmailAddress(value)) {
                String emailAddress = userResolver.getEmailAddressFromExtendedAddress(value);
                user = userResolver.getFirstApplicationUserForEmailAddress(emailAddress);
            }

            if (user != null) {
                issue.setReporter(user);
            }

        }

    }
}
