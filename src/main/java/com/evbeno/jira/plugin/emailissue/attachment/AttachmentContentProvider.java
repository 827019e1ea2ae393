package com.evbeno.jira.plugin.emailissue.attachment;

import com.atlassian.jira.issue.attachment.Attachment;

import java.io.InputStream;

/**
 * Provides a way to make an attachment content available via a plugin without
 * storing the binary as a filesystem attachment, and/or attaching it to the issue.
 * 
 */
public interface AttachmentContentProvider {
	/**
	 * 
	 * @param attachment - JIRA attachment object.
	 * @return a stream with the content of the attachment
	 */
	InputStream getAttachmentContent(Attachment attachment);
}
