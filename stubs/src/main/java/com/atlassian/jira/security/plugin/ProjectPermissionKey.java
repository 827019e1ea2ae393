/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.security.plugin;

/**
 * Names a project permission. Two keys are equal when their names are.
 */
public final class ProjectPermissionKey {

	private final String key;

	public ProjectPermissionKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key");
		}
		this.key = key;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ProjectPermissionKey && key.equals(((ProjectPermissionKey) other).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
