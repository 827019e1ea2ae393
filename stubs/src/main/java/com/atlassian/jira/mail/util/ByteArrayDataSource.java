/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.mail.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import org.apache.commons.io.IOUtils;

/**
 * Data read whole from a stream, with its MIME type; read-only.
 */
public class ByteArrayDataSource implements DataSource {
	private final byte[] data;
	private final String contentType;

	/** Reads the stream to its end (it is not closed); a null stream gives no bytes. */
	public ByteArrayDataSource(InputStream is, String contentType) throws IOException {
		this.data = is == null ? new byte[0] : IOUtils.toByteArray(is);
		this.contentType = contentType;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("ByteArrayDataSource is read-only");
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getName() {
		return "ByteArrayDataSource";
	}
}
