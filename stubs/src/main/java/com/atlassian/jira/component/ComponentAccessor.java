/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.component;

import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.mail.MailThreadManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static registry of the host's components. The host runner fills it through
 * {@link #register(Class, Object)}; every getter hands back the instance registered for that type,
 * or null when none is.
 */
public class ComponentAccessor {

	/**
	 * In this stub every component comes from this static map, filled only through register; in
	 * Jira, ComponentAccessor gets its components from the host's component container instead. A
	 * lookup for a type nobody registered gives null here.
	 */
	private static final Map<Class<?>, Object> COMPONENTS = new LinkedHashMap<Class<?>, Object>();

	private ComponentAccessor() {
	}

	/**
	 * The host's hook: registers {@code instance} as the component of {@code type}; a null
	 * instance removes the registration.
	 */
	public static <T> void register(Class<T> type, T instance) {
		synchronized (COMPONENTS) {
			if (instance == null) {
				COMPONENTS.remove(type);
			} else {
				COMPONENTS.put(type, instance);
			}
		}
	}

	/**
	 * The instance registered for exactly this type; failing that, the first registered instance
	 * of it (in registration order); null if there is none.
	 */
	public static <T> T getComponent(Class<T> type) {
		synchronized (COMPONENTS) {
			Object exact = COMPONENTS.get(type);
			if (exact != null) {
				return type.cast(exact);
			}
			List<Object> all = new ArrayList<Object>(COMPONENTS.values());
			for (Object candidate : all) {
				if (type.isInstance(candidate)) {
					return type.cast(candidate);
				}
			}
			return null;
		}
	}

	public static <T> T getComponentOfType(Class<T> type) {
		return getComponent(type);
	}

	public static ApplicationProperties getApplicationProperties() {
		return getComponent(ApplicationProperties.class);
	}

	public static AttachmentManager getAttachmentManager() {
		return getComponent(AttachmentManager.class);
	}

	public static AttachmentPathManager getAttachmentPathManager() {
		return getComponent(AttachmentPathManager.class);
	}

	public static AvatarManager getAvatarManager() {
		return getComponent(AvatarManager.class);
	}

	public static AvatarService getAvatarService() {
		return getComponent(AvatarService.class);
	}

	public static CommentManager getCommentManager() {
		return getComponent(CommentManager.class);
	}

	public static ComponentClassManager getComponentClassManager() {
		return getComponent(ComponentClassManager.class);
	}

	public static ConstantsManager getConstantsManager() {
		return getComponent(ConstantsManager.class);
	}

	public static CustomFieldManager getCustomFieldManager() {
		return getComponent(CustomFieldManager.class);
	}

	public static EventTypeManager getEventTypeManager() {
		return getComponent(EventTypeManager.class);
	}

	public static FieldLayoutManager getFieldLayoutManager() {
		return getComponent(FieldLayoutManager.class);
	}

	public static GroupManager getGroupManager() {
		return getComponent(GroupManager.class);
	}

	public static IssueEventManager getIssueEventManager() {
		return getComponent(IssueEventManager.class);
	}

	public static IssueManager getIssueManager() {
		return getComponent(IssueManager.class);
	}

	public static JiraAuthenticationContext getJiraAuthenticationContext() {
		return getComponent(JiraAuthenticationContext.class);
	}

	public static MailQueue getMailQueue() {
		return getComponent(MailQueue.class);
	}

	public static MailThreadManager getMailThreadManager() {
		return getComponent(MailThreadManager.class);
	}

	public static OfBizDelegator getOfBizDelegator() {
		return getComponent(OfBizDelegator.class);
	}

	public static PermissionManager getPermissionManager() {
		return getComponent(PermissionManager.class);
	}

	public static PluginAccessor getPluginAccessor() {
		return getComponent(PluginAccessor.class);
	}

	public static ProjectManager getProjectManager() {
		return getComponent(ProjectManager.class);
	}

	public static RendererManager getRendererManager() {
		return getComponent(RendererManager.class);
	}

	public static UserKeyService getUserKeyService() {
		return getComponent(UserKeyService.class);
	}

	public static UserPropertyManager getUserPropertyManager() {
		return getComponent(UserPropertyManager.class);
	}

	public static WebResourceUrlProvider getWebResourceUrlProvider() {
		return getComponent(WebResourceUrlProvider.class);
	}

	public static WorklogManager getWorklogManager() {
		return getComponent(WorklogManager.class);
	}
}
