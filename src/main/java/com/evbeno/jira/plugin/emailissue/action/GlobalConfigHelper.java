/*
 * Static helpers for plugin-wide configuration. One loads the email-this-issue.properties
 * classpath resource into a lazily cached map. The others remove the groups, project roles and
 * custom fields that a Configuration excludes, editing the caller's collections in place, so those
 * collections must support Iterator.remove.
 */
package com.evbeno.jira.plugin.emailissue.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.roles.ProjectRole;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GlobalConfigHelper {

	public static final String PARAM_SEND_EMAIL_EVENT_ID = "send.email.event.id";

	private static transient Logger logger = Logger.getLogger("com.atlassian." + GlobalConfigHelper.class.getName());

	/**
	 * Kept after the first load, but an empty map counts as not loaded, so a missing or empty file
	 * is read again on every call.
	 */
	private static Map<String, String> globalProperties;

	/**
	 * Loads the resource through the thread context class loader. A missing resource leaves the
	 * map empty, and an IOException leaves it empty or partly filled, instead of propagating. The
	 * returned map is the shared cache, so changing it changes what every later call sees.
	 */
	public static Map<String, String> loadGlobalParameters() {
		if (globalProperties == null || globalProperties.isEmpty()) {
			Map<String, String> properties = new HashMap<String, String>();
			InputStream resource = Thread.currentThread().getContextClassLoader().getResourceAsStream("email-this-issue.properties");
			if (resource != null) {
				try {
					Properties p = new Properties();
					p.load(resource);
					for (Map.Entry<Object, Object> entry : p.entrySet()) {
						// Properties loaded from a stream hold only strings, so these casts
						// succeed.
						properties.put((String) entry.getKey(), (String) entry.getValue());
					}
				} catch (IOException e) {
					logger.error("Global configuration file cannot be loaded: " + e, e);
				} finally {
					try {
						resource.close();
					} catch (IOException e) {
						logger.debug("Global configuration file cannot be closed: " + e, e);
					}
				}
			}
			logger.debug("Global configuration file loaded: " + properties);
			globalProperties = properties;
		}
		return globalProperties;
	}

	/**
	 * Removes a group whose name appears in the comma-separated excludeGroups list, or whose whole
	 * name matches any blacklist line read as a regular expression. Example: blacklist "jira-.*"
	 * and "test" on separate lines removes jira-users and test but keeps my-test. Nothing changes
	 * when groups is null or empty.
	 */
	public static void excludeGroups(Configuration config, Collection<Group> groups) {

		if (groups != null && !groups.isEmpty()) {

			HashSet<String> excludedGroups = StringUtils.isEmpty(config.getExcludeGroups()) ? new HashSet<String>() : new HashSet<String>(Arrays.asList(config.getExcludeGroups()
					.split(",")));

			// Blacklist lines are split on CRLF only, so a blacklist separated by plain newlines
			// acts as a single pattern.
			String[] blacklistedGroups = StringUtils.isNotBlank(config.getUserGroupBlacklist()) ? config.getUserGroupBlacklist().split("\r\n") : new String[] {};

			for (Iterator<Group> it = groups.iterator(); it.hasNext();) {
				Group group = it.next();
				if (excludedGroups.contains(group.getName())) {
					it.remove();
				} else if (blacklistedGroups != null && blacklistedGroups.length > 0) {
					for (String regex : blacklistedGroups) {
						if (group.getName().matches(regex)) {
							it.remove();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Exclusion entries are compared with the role id as a string, such as "10002", not with the
	 * role name, and they are not trimmed.
	 */
	public static void excludeRoles(Configuration config, Collection<ProjectRole> roles) {

		if (roles != null && !roles.isEmpty() && StringUtils.isNotEmpty(config.getExcludeRoles())) {
			HashSet<String> excludedRoles = new HashSet<String>(Arrays.asList(config.getExcludeRoles().split(",")));

			for (Iterator<ProjectRole> it = roles.iterator(); it.hasNext();) {
				ProjectRole role = it.next();
				if (excludedRoles.contains(role.getId().toString())) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Matches on the custom field id string, such as customfield_10010; entries are not trimmed.
	 */
	public static void excludeFields(Configuration config, Collection<CustomField> fields) {

		if (fields != null && !fields.isEmpty() && StringUtils.isNotEmpty(config.getExcludeFields())) {
			HashSet<String> excludedFields = new HashSet<String>(Arrays.asList(config.getExcludeFields().split(",")));

			for (Iterator<CustomField> it = fields.iterator(); it.hasNext();) {
				CustomField field = it.next();
				if (excludedFields.contains(field.getId())) {
					it.remove();
				}
			}
		}
	}
}
