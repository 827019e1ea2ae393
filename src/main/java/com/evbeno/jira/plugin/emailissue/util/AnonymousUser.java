package com.evbeno.jira.plugin.emailissue.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Stands for "no user" where a user object is required: mail sent without a logged-in user, or a
 * change or comment without an author. It has no key, id, e-mail address or directory user, and
 * callers recognise it with instanceof.
 */
public class AnonymousUser implements ApplicationUser {

    public static final String NAME = "Anonymous";

    public AnonymousUser() {
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public long getDirectoryId() {
        return 0;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public String getEmailAddress() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return NAME;
    }

    @Override
    public User getDirectoryUser() {
        return null;
    }

    @Override
    public Long getId() {
        return null;
    }

    @Override
    public String toString() {
        return NAME;
    }
}
