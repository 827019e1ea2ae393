/*
 * Registry for an AttachmentContentProvider: callers register or unregister a provider and look up
 * the current one.
 */
package com.evbeno.jira.plugin.emailissue.attachment;

public interface AttachmentContentProviderDirectory {
	void registerAttachmentContentProvider( AttachmentContentProvider provider );
	void unregisterAttachmentContentProvider( AttachmentContentProvider provider );
	AttachmentContentProvider getAttachmentContentProvider();
}
