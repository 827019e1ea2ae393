/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

/**
 * The holder of a licence.
 */
public interface Organization {

	String getName();
}
