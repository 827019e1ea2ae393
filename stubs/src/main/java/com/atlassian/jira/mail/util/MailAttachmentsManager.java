/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail.util;

import javax.mail.BodyPart;

/**
 * Collects the images an HTML e-mail shows, so they travel inside the e-mail as inline parts
 * referred to by "cid:" links.
 */
public interface MailAttachmentsManager {
	/** Registers the image at the path (relative to the base URL, or absolute) and answers its "cid:" link. */
	String getImageUrl(String path);

	/** The HTML with the src of each img tag pointing into this host replaced by its "cid:" link. */
	String inlineImages(String html);

	/** How many images are registered. */
	int getAttachmentsCount();

	/** One inline body part per registered image, with its Content-ID. */
	Iterable<BodyPart> buildAttachmentsBodyParts();
}
