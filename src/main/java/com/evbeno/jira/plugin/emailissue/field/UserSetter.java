/*
 * Sets a single-user custom field to a user resolved from the value. getApplicationUser, which
 * subclasses also use, tries the value in order as a user name, a plain email address, an extended
 * address whose email part is extracted, and finally a full name. The email and full-name forms
 * take the first matching user. When no user is found, or the field is null, the field keeps its
 * current value.
 */
package com.evbeno.jira.plugin.emailissue.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.evbeno.jira.plugin.emailissue.action.UserResolver;

public class UserSetter extends CustomFieldSetter {

    protected final UserResolver userResolver;
    protected final UserManager userManager;

    protected UserSetter(CustomFieldManager customFieldManager,
                    UserResolver userResolver, UserManager userManager) {
        super(customFieldManager);
        this.userResolver = userResolver;
        this.userManager = userManager;
    }

    @Override
    protected void setValueInIssue(MutableIssue issue, CustomField customField, String value) {
        ApplicationUser user = getApplicationUser(value);
        if (user != null && customField != null) {
            issue.setCustomFieldValue(customField, user);
        }
    }


    protected ApplicationUser getApplicationUser(String value) {
        ApplicationUser user = null;
        if (userResolver.isUser(value)) {
            user = userManager.getUserByName(value);
        } else if (userResolver.isEmailAddress(value)) {
            user = userResolver.getFirstApplicationUserForEmailAddress(value);
        } else if (userResolver.isExtendedEmailAddress(value)) {
            // email
            String emailAddress = userResolver.getEmailAddressFromExtendedAddress(value);
            user = userResolver.getFirstApplicationUserForEmailAddress(emailAddress);
        } else {
            // Any value that is not recognised as a user name or an address falls through to this
            // full-name search.
            user = userResolver.getFirstApplicationUserForFullName(value);

        }
        return user;
    }
}
