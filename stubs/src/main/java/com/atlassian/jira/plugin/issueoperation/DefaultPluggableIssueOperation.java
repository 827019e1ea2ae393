/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.plugin.issueoperation;

/**
 * Base of an issue operation. The host hands it its module descriptor through init; the
 * subclass keeps what it needs of it.
 */
public class DefaultPluggableIssueOperation {

	public void init(IssueOperationModuleDescriptor descriptor) {
	}
}
