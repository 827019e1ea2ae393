/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {

	/** The properties kept for this user. */
	PropertySet getPropertySet(ApplicationUser user);
}
