/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.TextRenderer;

public interface RendererManager {

	String getRenderedContent(String rendererType, String text, IssueRenderContext renderContext);

	TextRenderer getRendererForType(String rendererType);
}
