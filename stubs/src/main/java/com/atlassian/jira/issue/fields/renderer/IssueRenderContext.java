/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.fields.renderer;

/**
 * What a renderer needs to know about the issue whose text it renders.
 */
public interface IssueRenderContext {
}
