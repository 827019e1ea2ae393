/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * The licence the host holds for this plug-in.
 */
public interface PluginLicenseManager {

	/** The plug-in's licence; none when there is none. */
	Option<PluginLicense> getLicense();

	/** The key of the plug-in the licence is for. */
	String getPluginKey();
}
