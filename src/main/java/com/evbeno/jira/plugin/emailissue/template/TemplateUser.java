/*
 * Wraps an ApplicationUser that may be null, forwarding each getter and adding getAvatar32 through
 * the AvatarService. A null delegate gives null for most values, "Unnamed" as the name, 0 as the
 * directory id and true for active. The name, email and display name getters return "" if the
 * delegate throws.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

public class TemplateUser implements ApplicationUser {
	private final ApplicationUser delegate;
	private final AvatarService avatarService;
	
	public TemplateUser(ApplicationUser delegate, AvatarService avatarService) {
		this.delegate = delegate;
		this.avatarService = avatarService;
	}

	public String getAvatar32() {
		// Requests the avatar size nearest 32 pixels without a permission check, and returns null
		// when there is no user or no URL.
		URI avatar = delegate == null ? null : avatarService.getAvatarUrlNoPermCheck(delegate, Avatar.Size.approx(32));
		return avatar == null ? null : avatar.toString();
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
		try {
			return delegate == null ? "Unnamed" : delegate.getName();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public long getDirectoryId() {
		return delegate == null ? 0 : delegate.getDirectoryId();
	}

	@Override
	public boolean isActive() {
		return delegate == null ? true : delegate.isActive();
	}

	@Override
	public String getEmailAddress() {
		try {
			return delegate == null ? null : delegate.getEmailAddress();
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getDisplayName() {
		try {
			String displayName = delegate == null ? null : delegate.getDisplayName();
			
			// A blank display name falls back to getName, so a null delegate shows "Unnamed".
			return StringUtils.isBlank(displayName) ? getName() : displayName;
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public User getDirectoryUser() {
		return delegate == null ? null : delegate.getDirectoryUser();
	}

	@Override
	public Long getId() {
		return delegate == null ? null : delegate.getId();
	}
}
