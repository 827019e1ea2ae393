/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.renderer;

/**
 * A text renderer (wiki, plain text...).
 */
public interface TextRenderer {

	/** Turns text as typed in the editor into what the renderer stores. */
	Object transformFromEdit(Object text);
}
