/*
 * Holds a single provider slot: registering replaces whatever was held, unregistering empties it,
 * and lookup returns the current provider or null when none is registered.
 */
package com.evbeno.jira.plugin.emailissue.attachment;

public class AttachmentContentProviderDirectoryImpl implements AttachmentContentProviderDirectory {
	private AttachmentContentProvider _provider;

	@Override
	public void registerAttachmentContentProvider(
			AttachmentContentProvider provider) {
		_provider = provider;
	}

	@Override
	public void unregisterAttachmentContentProvider(
			AttachmentContentProvider provider) {
		_provider = null;
	}

	@Override
	public AttachmentContentProvider getAttachmentContentProvider() {
		return _provider;
	}
}
