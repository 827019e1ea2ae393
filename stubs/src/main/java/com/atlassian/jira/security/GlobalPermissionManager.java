/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * Answers whether a user holds a global permission, and which groups hold one.
 */
public interface GlobalPermissionManager {

	boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user);

	Collection<String> getGroupNamesWithPermission(GlobalPermissionKey permission);
}
