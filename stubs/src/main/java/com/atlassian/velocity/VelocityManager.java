/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.velocity;

import java.util.Map;

/**
 * Renders Velocity templates.
 */
public interface VelocityManager {

	/**
	 * Merges the template text with the context.
	 *
	 * @param content           Velocity template text; may #parse templates from the class path
	 * @param baseurl           the host's base URL, given to the template as $baseurl unless the
	 *                          context already has a "baseurl"
	 * @param contextParameters the template's variables (not changed)
	 * @return the rendered text, or null for null content
	 */
	String getEncodedBodyForContent(String content, String baseurl, Map<String, Object> contextParameters);
}
