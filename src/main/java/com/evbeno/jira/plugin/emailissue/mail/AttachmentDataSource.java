/*
 * Read-only JavaBeans Activation DataSource for a Jira attachment, used as mail content. Without a
 * content provider it reads the attachment file from disk through a FileDataSource. With a
 * provider, the content comes from the provider and the name and type come from the attachment's
 * own metadata.
 */
package com.evbeno.jira.plugin.emailissue.mail;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.util.AttachmentUtils;
import com.evbeno.jira.plugin.emailissue.attachment.AttachmentContentProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

public class AttachmentDataSource implements DataSource {

	private final AttachmentContentProvider attachmentContentProvider;
	private final Attachment attachment;
	private FileDataSource fileDataSource;
	
	public AttachmentDataSource(AttachmentContentProvider attachmentContentProvider,
			Attachment attachment) {
		if(attachmentContentProvider==null){
			String path = getAbsolutePath(attachment); 
			this.fileDataSource = new FileDataSource(path); 
		}
		
		this.attachmentContentProvider = attachmentContentProvider;
		this.attachment = attachment;
	}

	
	public InputStream getInputStream() throws IOException {

		// The choice made in the constructor holds for every getter: a non-null fileDataSource
		// means the on-disk file supplies content, type and name alike.
		return this.fileDataSource!=null?this.fileDataSource.getInputStream():this.attachmentContentProvider.getAttachmentContent(attachment);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// No write support; callers get null instead of a stream.
		return null;
	}

	@Override
	public String getContentType() {
		return this.fileDataSource!=null?this.fileDataSource.getContentType():attachment.getMimetype();
	}

	@Override
	public String getName() {
		return this.fileDataSource!=null?this.fileDataSource.getName():attachment.getFilename();
	}
	
	protected String getAbsolutePath(Attachment att) {
		File file = AttachmentUtils.getAttachmentFile(att);	
		// Yields a path only when Jira resolves a file for the attachment and that file exists on
		// disk.
		return file!=null && file.exists()?file.getAbsolutePath():null;
	}
}
