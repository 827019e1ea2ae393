/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.license;

/**
 * The host's own licence. The plug-in only receives it.
 */
public interface JiraLicenseManager {
}
