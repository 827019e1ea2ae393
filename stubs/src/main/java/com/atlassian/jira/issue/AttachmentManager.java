/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.attachment.Attachment;

public interface AttachmentManager {

	boolean attachmentsEnabled();

	Attachment getAttachment(Long id) throws AttachmentNotFoundException;
}
