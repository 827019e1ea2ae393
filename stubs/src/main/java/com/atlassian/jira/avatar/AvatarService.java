/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public interface AvatarService {

	/**
	 * @return the URL of the user's avatar of that size, with no permission check
	 */
	URI getAvatarUrlNoPermCheck(ApplicationUser user, Avatar.Size size);
}
