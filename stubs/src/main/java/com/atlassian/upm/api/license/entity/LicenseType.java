/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

/**
 * The kind of a licence.
 */
public enum LicenseType {
	COMMERCIAL,
	EVALUATION
}
