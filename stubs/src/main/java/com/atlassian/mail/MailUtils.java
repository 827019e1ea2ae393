/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;

/**
 * Reading incoming mail messages with javax.mail.
 */
public final class MailUtils {
	private MailUtils() {
	}

	/**
	 * The text of the message: the first text/plain part that is not an attachment (searched
	 * depth-first through multiparts), else the first such text/html part; null when it has none.
	 */
	public static String getBody(Message message) throws MessagingException {
		try {
			String body = findText(message, "text/plain");
			return body != null ? body : findText(message, "text/html");
		} catch (IOException e) {
			throw new MessagingException("Cannot read the message body", e);
		}
	}

	private static String findText(Part part, String mimeType) throws MessagingException, IOException {
		if (isAttachment(part)) {
			return null;
		}
		if (part.isMimeType(mimeType)) {
			Object content = part.getContent();
			return content == null ? null : content.toString();
		}
		if (part.isMimeType("multipart/*")) {
			Object content = part.getContent();
			if (content instanceof Multipart) {
				Multipart multipart = (Multipart) content;
				for (int i = 0; i < multipart.getCount(); i++) {
					String text = findText(multipart.getBodyPart(i), mimeType);
					if (text != null) {
						return text;
					}
				}
			}
		}
		return null;
	}

	private static boolean isAttachment(Part part) throws MessagingException {
		return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition());
	}

	/**
	 * The addresses of the From header, as given (no personal names); empty when there is none.
	 */
	public static List<String> getSenders(Message message) throws MessagingException {
		List<String> senders = new ArrayList<String>();
		Address[] from = message.getFrom();
		if (from != null) {
			for (Address address : from) {
				if (address instanceof InternetAddress) {
					String email = ((InternetAddress) address).getAddress();
					if (email != null) {
						senders.add(email);
					}
				}
			}
		}
		return senders;
	}

	/** Whether the part's disposition is "inline". */
	public static boolean isPartInline(Part part) throws MessagingException {
		return Part.INLINE.equalsIgnoreCase(part.getDisposition());
	}

	/** Whether the part is a whole mail message (message/rfc822). */
	public static boolean isPartMessageType(Part part) throws MessagingException {
		return part.isMimeType("message/rfc822");
	}

	/**
	 * The part's MIME type without parameters, in lower case (e.g. "image/png"); the raw header
	 * value, lower-cased, when it cannot be parsed; "" when there is none.
	 */
	public static String getContentType(Part part) throws MessagingException {
		String contentType = part.getContentType();
		if (contentType == null) {
			return "";
		}
		try {
			return new ContentType(contentType).getBaseType().toLowerCase();
		} catch (ParseException e) {
			return contentType.trim().toLowerCase();
		}
	}
}
