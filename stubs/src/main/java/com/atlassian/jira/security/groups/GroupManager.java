/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {

	Collection<Group> getAllGroups();

	/** The group with this name, or null. */
	Group getGroup(String groupName);

	boolean groupExists(String groupName);

	Collection<String> getGroupNamesForUser(ApplicationUser user);

	Collection<Group> getGroupsForUser(ApplicationUser user);

	Collection<ApplicationUser> getUsersInGroup(Group group);
}
