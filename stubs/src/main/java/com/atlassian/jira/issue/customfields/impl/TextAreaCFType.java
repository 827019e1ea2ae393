/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue.customfields.impl;

/**
 * A multi-line text field. The plug-in only tells field types apart by this class.
 */
public class TextAreaCFType extends RenderableTextCFType {
}
