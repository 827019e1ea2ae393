/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

import org.joda.time.DateTime;

/**
 * A plug-in licence as the host reads it.
 */
public interface PluginLicense {

	/** What is wrong with the licence; none when it is in order. */
	Option<LicenseError> getError();

	/** When the licence ends; none when it does not. */
	Option<DateTime> getExpiryDate();

	String getServerId();

	LicenseType getLicenseType();

	/** Who the licence is for, or null. */
	Organization getOrganization();
}
