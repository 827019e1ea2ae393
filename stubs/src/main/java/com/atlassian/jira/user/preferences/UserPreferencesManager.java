/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.user.preferences;

import com.atlassian.jira.user.ApplicationUser;

public interface UserPreferencesManager {

	ExtendedPreferences getExtendedPreferences(ApplicationUser user);
}
