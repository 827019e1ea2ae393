/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {

	/** The user with this user name, or null. */
	ApplicationUser getUserByName(String userName);

	/** The user with this key, or null. */
	ApplicationUser getUserByKey(String key);

	/** The user with this key; a user standing for the unknown key when none has it. */
	ApplicationUser getUserByKeyEvenWhenUnknown(String key);

	/** The group with this name, or null. */
	Group getGroup(String groupName);
}
