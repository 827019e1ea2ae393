/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.attachment.Attachment;

import java.io.File;

/**
 * Where attachments lie on disk: the host's attachment path, one file per attachment named by
 * its id.
 */
public class AttachmentUtils {

	/**
	 * @return the attachment's file (which may not exist), or null when the attachment, its id or
	 *         the attachment path is unknown
	 */
	public static File getAttachmentFile(Attachment attachment) {
		if (attachment == null || attachment.getId() == null) {
			return null;
		}
		AttachmentPathManager pathManager = ComponentAccessor.getAttachmentPathManager();
		Object path = pathManager == null ? null : pathManager.getAttachmentPath();
		if (path == null) {
			return null;
		}
		return new File(path.toString(), attachment.getId().toString());
	}
}
