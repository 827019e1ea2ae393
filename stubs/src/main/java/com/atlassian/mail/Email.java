/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.mail;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Multipart;

/**
 * An e-mail to send: addresses (comma-separated lists), subject, body and its MIME type, an
 * optional multipart of further parts, and extra headers. A plain bean.
 */
public class Email {
	private String to;
	private String cc;
	private String bcc;
	private String from;
	private String fromName;
	private String replyTo;
	private String subject;
	private String body;
	private String mimeType = "text/plain";
	private String messageId;
	private Multipart multipart;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Email(String to) {
		this.to = to;
	}

	public Email(String to, String cc, String bcc) {
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
	}

	public String getTo() {
		return to;
	}

	public String getCc() {
		return cc;
	}

	public String getBcc() {
		return bcc;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Multipart getMultipart() {
		return multipart;
	}

	public void setMultipart(Multipart multipart) {
		this.multipart = multipart;
	}

	/** Extra headers, by name, in the order added. */
	public Map<String, String> getHeaders() {
		return headers;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public String toString() {
		return "Email[to=" + to + ", cc=" + cc + ", bcc=" + bcc + ", from=" + from + ", subject=" + subject + "]";
	}
}
