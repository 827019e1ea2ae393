/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.template;

public interface TemplateManager {

	/**
	 * @return the template, or null when there is none with that id
	 */
	Template getTemplate(Long id);

	/**
	 * @param format "html" or "text"
	 * @return the template's body in that format
	 */
	String getTemplateContent(Long id, String format);
}
