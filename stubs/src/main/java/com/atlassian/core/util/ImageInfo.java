/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.core.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads an image stream's header. {@link #check()} answers whether the stream is a PNG, JPEG,
 * GIF or BMP image; when an expected PNG text keyword is set, it answers whether the stream is a
 * PNG with a text chunk (tEXt, zTXt or iTXt) of that keyword.
 */
public class ImageInfo {

	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

	private InputStream input;
	private String expectedPngTextKeyword;

	public void setInput(InputStream input) {
		this.input = input;
	}

	public void setExpectedPngTextKeyword(String expectedPngTextKeyword) {
		this.expectedPngTextKeyword = expectedPngTextKeyword;
	}

	/**
	 * @return false for no input, an unknown format, a read failure, or a missing expected keyword
	 */
	public boolean check() {
		if (input == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(input);
			byte[] head = new byte[8];
			int read = readUpTo(in, head);
			boolean png = read == 8 && startsWith(head, PNG_SIGNATURE);
			if (expectedPngTextKeyword != null) {
				return png && hasTextKeyword(in, expectedPngTextKeyword);
			}
			if (png) {
				return true;
			}
			if (read >= 2 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) {
				return true;
			}
			if (read >= 6) {
				String gif = new String(head, 0, 6, StandardCharsets.ISO_8859_1);
				if ("GIF87a".equals(gif) || "GIF89a".equals(gif)) {
					return true;
				}
			}
			return read >= 2 && head[0] == 'B' && head[1] == 'M';
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean hasTextKeyword(DataInputStream in, String keyword) throws IOException {
		try {
			while (true) {
				long length = in.readInt() & 0xffffffffL;
				byte[] type = new byte[4];
				in.readFully(type);
				String chunk = new String(type, StandardCharsets.ISO_8859_1);
				if ("IEND".equals(chunk)) {
					return false;
				}
				if ("tEXt".equals(chunk) || "zTXt".equals(chunk) || "iTXt".equals(chunk)) {
					byte[] data = new byte[(int) length];
					in.readFully(data);
					int nul = 0;
					while (nul < data.length && data[nul] != 0) {
						nul++;
					}
					if (keyword.equals(new String(data, 0, nul, StandardCharsets.ISO_8859_1))) {
						return true;
					}
				} else {
					skipFully(in, length);
				}
				skipFully(in, 4); // CRC
			}
		} catch (EOFException e) {
			return false;
		}
	}

	private static void skipFully(DataInputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}

	private static int readUpTo(InputStream in, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = in.read(buffer, total, buffer.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}
}
