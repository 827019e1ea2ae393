/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

public interface UserSearchService {

	Iterable<ApplicationUser> findUsersByEmail(String email);

	/** The keys of the users whose full name is the given one. */
	Iterable<String> findUserKeysByFullName(String fullName);
}
