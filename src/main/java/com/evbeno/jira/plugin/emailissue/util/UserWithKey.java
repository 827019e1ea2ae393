package com.evbeno.jira.plugin.emailissue.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Hands a user to the e-mail templates together with its key. Every property is read from the
 * wrapped user; with no user (null) each property is null, the directory id 0 and the user not
 * active.
 */
public class UserWithKey implements ApplicationUser {

    private final ApplicationUser delegate;

    public UserWithKey(ApplicationUser delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getKey() {
        return delegate == null ? null : delegate.getKey();
    }

    @Override
    public String getUsername() {
        return delegate == null ? null : delegate.getUsername();
    }

    @Override
    public String getName() {
        return delegate == null ? null : delegate.getName();
    }

    @Override
    public long getDirectoryId() {
        return delegate == null ? 0 : delegate.getDirectoryId();
    }

    @Override
    public boolean isActive() {
        return delegate != null && delegate.isActive();
    }

    @Override
    public String getEmailAddress() {
        return delegate == null ? null : delegate.getEmailAddress();
    }

    @Override
    public String getDisplayName() {
        return delegate == null ? null : delegate.getDisplayName();
    }

    @Override
    public User getDirectoryUser() {
        return delegate == null ? null : delegate.getDirectoryUser();
    }

    @Override
    public Long getId() {
        return delegate == null ? null : delegate.getId();
    }

    @Override
    public String toString() {
        return delegate == null ? "" : String.valueOf(delegate.getName());
    }
}
