/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/**
 * A user of the host.
 */
public interface ApplicationUser {

	String getKey();

	String getUsername();

	String getName();

	long getDirectoryId();

	boolean isActive();

	String getEmailAddress();

	String getDisplayName();

	User getDirectoryUser();

	Long getId();
}
