/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

/**
 * A comment on an issue. A null group level and role level mean everyone may read it.
 */
public interface Comment {

	Long getId();

	String getBody();

	String getGroupLevel();

	Long getRoleLevelId();

	ProjectRole getRoleLevel();

	ApplicationUser getAuthorApplicationUser();

	ApplicationUser getUpdateAuthorApplicationUser();

	Date getCreated();
}
