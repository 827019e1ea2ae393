/*
 * Bundles a user with that user's roles in a given project, their groups and a small avatar URL,
 * all resolved once in the constructor from Jira components.
 */
package com.evbeno.jira.plugin.emailissue.template;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.util.Collection;

public class UserInfo {

    private ApplicationUser user;
    private Collection<ProjectRole> roles;
    private Collection<Group> groups;
    private String avatar32;

    /**
     * Roles, groups and the avatar are looked up only when both the user and the project are
     * non-null; otherwise those three getters return null, while getUser still returns whatever
     * user was passed.
     */
    public UserInfo(final ApplicationUser user, final Project project) {
        this.user = user;
        if (user != null && project != null) {
            final ProjectRoleManager prm = (ProjectRoleManager) ComponentAccessor.getComponentOfType(ProjectRoleManager.class);
            roles = prm.getProjectRoles(user, project);
            groups = ComponentAccessor.getGroupManager().getGroupsForUser(user);
            URI avatar = ComponentAccessor.getAvatarService().getAvatarUrlNoPermCheck(user, Avatar.Size.SMALL);
            // A null URI leaves avatar32 null rather than calling toString on it.
            avatar32 = avatar == null ? null : avatar.toString();
        }
    }
    public ApplicationUser getUser() {
        return user;
    }

    public Collection<ProjectRole> getRoles() {
        return roles;
    }

    public Collection<Group> getGroups() {
        return groups;
    }

    public String getAvatar32() {
        return avatar32;
    }

}
