/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

/**
 * What makes a licence unusable.
 */
public enum LicenseError {
	EXPIRED
}
