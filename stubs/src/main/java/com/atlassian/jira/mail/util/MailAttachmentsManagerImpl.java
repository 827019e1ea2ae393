/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail.util;

import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.avatar.AvatarTranscoder;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.util.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.URLDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the registered images by absolute URL (base URL "jira.baseurl" + path); each gets a
 * Content-ID once. Body parts read the image from its URL when the e-mail is written.
 */
public class MailAttachmentsManagerImpl implements MailAttachmentsManager {
	private static final Pattern IMG_SRC = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE);

	/**
	 * This stub stores the avatar and user services but never reads them, so avatar images get no
	 * special handling here; Jira's own class uses them to embed user avatars in the e-mail.
	 */
	protected final AvatarService avatarService;
	protected final AvatarTranscoder avatarTranscoder;
	protected final UserManager userManager;
	protected final AvatarManager avatarManager;
	protected final ApplicationProperties applicationProperties;

	/** Absolute image URL to Content-ID, in order of registration. */
	private final Map<String, String> images = new LinkedHashMap<String, String>();

	public MailAttachmentsManagerImpl(AvatarService avatarService, AvatarTranscoder avatarTranscoder, UserManager userManager,
			AvatarManager avatarManager, ApplicationProperties applicationProperties) {
		this.avatarService = avatarService;
		this.avatarTranscoder = avatarTranscoder;
		this.userManager = userManager;
		this.avatarManager = avatarManager;
		this.applicationProperties = applicationProperties;
	}

	private String baseUrl() {
		return StringUtils.defaultString(applicationProperties.getString("jira.baseurl"));
	}

	/** The path joined to the base URL with exactly one "/" between them. */
	protected String getAbsoluteUrl(String path) {
		String base = StringUtils.removeEnd(baseUrl(), "/");
		String p = StringUtils.defaultString(path);
		return base + (p.startsWith("/") ? p : "/" + p);
	}

	private boolean isAbsolute(String path) {
		return path.matches("(?i)^[a-z][a-z0-9+.-]*:.*");
	}

	@Override
	public String getImageUrl(String path) {
		String url = isAbsolute(path) ? path : getAbsoluteUrl(path);
		String cid = images.get(url);
		if (cid == null) {
			cid = "jira-image-" + UUID.randomUUID();
			images.put(url, cid);
		}
		return "cid:" + cid;
	}

	@Override
	public String inlineImages(String html) {
		if (html == null) {
			return null;
		}
		String base = baseUrl();
		Matcher m = IMG_SRC.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String src = m.group(3);
			boolean local = !isAbsolute(src) || (StringUtils.isNotEmpty(base) && src.startsWith(base));
			String newSrc = local && !src.startsWith("cid:") && !src.startsWith("data:") ? getImageUrl(src) : src;
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + newSrc + m.group(2)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	@Override
	public int getAttachmentsCount() {
		return images.size();
	}

	@Override
	public Iterable<BodyPart> buildAttachmentsBodyParts() {
		List<BodyPart> parts = new ArrayList<BodyPart>();
		for (Map.Entry<String, String> image : images.entrySet()) {
			try {
				URL url = new URL(image.getKey());
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new URLDataSource(url)));
				part.setFileName(StringUtils.substringAfterLast(url.getPath(), "/"));
				part.setHeader("Content-ID", "<" + image.getValue() + ">");
				part.setDisposition(Part.INLINE);
				parts.add(part);
			} catch (MalformedURLException e) {
				throw new IllegalStateException("Image URL cannot be read: " + image.getKey(), e);
			} catch (MessagingException e) {
				throw new IllegalStateException("Cannot build the part of " + image.getKey(), e);
			}
		}
		return parts;
	}
}
