/*
 * Answers two permission questions for the email feature. The send check combines the authorizer's
 * validity, the role IDs and group names from the global configuration, and an optional JQL filter
 * evaluated on the single issue through the issue searcher. The view check uses the browse
 * permission on both the issue and its project, plus the issue's security level. Configuration is
 * read on every call, so changes apply without re-creating this object.
 */
package com.evbeno.jira.plugin.emailissue.operation;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.searcher.IssueSearcher;
import com.evbeno.jira.plugin.emailissue.util.ArrayUtils;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PermissionCheckerImpl implements PermissionChecker {
	private static transient Logger logger = Logger.getLogger(PermissionChecker.class.getName());

	private ProjectRoleManager prm;
	private GroupManager groupManager;
	private Authorizer authorizer;
	private ConfigurationManager configurationManager;
	private final IssueSearcher issueSearcher;
	private final PermissionManager permissionManager;
	private final IssueSecurityLevelManager issueSecurityLevelManager;

	public PermissionCheckerImpl(GroupManager groupManager,
			ProjectRoleManager prm, Authorizer authorizer,
			ConfigurationManager configurationManager, 
			final IssueSearcher issueSearcher,
			final PermissionManager permissionManager,
			final IssueSecurityLevelManager issueSecurityLevelManager) {
		this.prm = prm;
		this.groupManager = groupManager;
		this.authorizer = authorizer;
		this.configurationManager = configurationManager;
		this.issueSearcher = issueSearcher;
		this.permissionManager = permissionManager;
		this.issueSecurityLevelManager = issueSecurityLevelManager;
	}

	@Override
	public boolean isAllowedToSendIssueInEmail(ApplicationUser user, Issue issue) {
		if (!authorizer.authorize().isValid()) {
			logger.warn("Licence is invalid. Contact us at support@vendor.example.");
			return false;
		}

		Configuration globalConfiguration = configurationManager
				.getGlobalConfiguration();
		String roleIds = globalConfiguration.getPermissionRoles();
		String groupNames = globalConfiguration.getPermissionGroups();
		// && binds tighter than ||, so access is open to everyone when both lists are empty;
		// otherwise the user needs one matching role in the issue's project or one matching group.
		// Example: roles "10000" and no groups, with the user holding role 10000, gives true.
		boolean allowed = StringUtils.isEmpty(roleIds)
				&& StringUtils.isEmpty(groupNames)
				|| isUserActorInRoles(user, roleIds, issue.getProjectObject())
				|| isUserMemberOfGroups(user, groupNames);

		// The JQL filter only narrows the result: it is evaluated only when the role/group test
		// passed, and a blank filter leaves the result unchanged.
		if (allowed && StringUtils.isNotBlank(globalConfiguration.getJQLFilter())) {
			allowed = issueSearcher.issueMatchesJQLWithoutReindexing(globalConfiguration.getJQLFilter(), issue);
		}
		
		logger.debug("JETI operation allowed: " + allowed);

		return allowed;
	}

	private boolean isUserMemberOfGroups(ApplicationUser user, String groupNames) {
		if (StringUtils.isEmpty(groupNames))
			return false;

		Collection<String> userGroups = groupManager
				.getGroupNamesForUser(user);
		// Names are compared exactly as they appear between commas, with no trimming, so "a, b"
		// yields " b", which matches only a group whose name starts with a space.
		String[] permissionGroups = groupNames.split(",");
		for (String group : permissionGroups) {
			if (userGroups.contains(group)) {
				return true;
			}
		}

		return false;
	}

	private boolean isUserActorInRoles(ApplicationUser user, String roleIds, Project project) {
		if (StringUtils.isEmpty(roleIds))
			return false;

		// The configured IDs go into a set so that each of the user's roles in the project is
		// checked in constant time; the first match returns true.
		HashSet<Long> projectRolePermissions = new HashSet<Long>(
				Arrays.asList(ArrayUtils.getLongArray(roleIds)));
		Collection<ProjectRole> roles = prm.getProjectRoles(user, project);

		for (ProjectRole role : roles) {
			if (!projectRolePermissions.isEmpty()) {
				if (projectRolePermissions.contains(role.getId())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean isAllowedToViewIssue(ApplicationUser user, Issue issue) {
		// A null user is always denied; a null issue with a non-null user skips every
		// issue-specific check and is allowed.
		boolean hasPermission = user != null && 
				(issue == null || permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user));
		hasPermission = hasPermission && (issue == null || permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(), user));
		
		if (hasPermission && issue != null && issue.getSecurityLevelId() != null) {
			final IssueSecurityLevel securityLevel = issueSecurityLevelManager.getSecurityLevel(issue.getSecurityLevelId());
			// A security level ID that resolves to no level leaves access unchanged; otherwise the
			// user must hold that level among their levels for this issue.
			hasPermission = hasPermission && (securityLevel == null || issueSecurityLevelManager.getUsersSecurityLevels(issue, user).contains(securityLevel));
		}
		
		return hasPermission;
	}
}
