/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.config.util;

public interface AttachmentPathManager {

	/** The directory attachments are kept in. */
	String getAttachmentPath();
}
