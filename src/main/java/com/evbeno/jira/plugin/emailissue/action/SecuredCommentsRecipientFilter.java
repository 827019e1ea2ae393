/*
 * Limits recipients to those allowed to see a restricted comment on the issue event; bare email
 * addresses are always rejected.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang.StringUtils;

public class SecuredCommentsRecipientFilter implements RecipientFilter {

	private final EmailDefinition emailDefinition;
	private final GroupManager groupManager;
	private final ProjectRoleManager projectRoleManager;

	public SecuredCommentsRecipientFilter(EmailDefinition emailDefinition, GroupManager groupManager, ProjectRoleManager projectRoleManager) {
		this.emailDefinition = emailDefinition;
		this.groupManager = groupManager;
		this.projectRoleManager = projectRoleManager;
	}

	@Override
	public boolean acceptsEmailAddress(String emailAddress) {
		return false;
	}

	@Override
	public boolean acceptsUser(ApplicationUser user) {
		// && binds tighter than ||. A user passes if the comment's group level is non-blank and
		// the user is in that group, or if the comment has a role level the user holds in the
		// issue's project. A comment with neither level rejects every user.
		return StringUtils.isNotBlank(emailDefinition.getIssueEvent().getComment().getGroupLevel()) 
				&& groupManager.getGroupNamesForUser(user).contains(
						emailDefinition.getIssueEvent().getComment().getGroupLevel()) 
				|| emailDefinition.getIssueEvent().getComment().getRoleLevel() != null 
				&& projectRoleManager.isUserInProjectRole(
						user,
						emailDefinition.getIssueEvent().getComment().getRoleLevel(),
						emailDefinition.getIssueObject().getProjectObject());
	}

}
