package com.evbeno.jira.plugin.emailissue.converters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Tells the format of an image from the first bytes of its data. Only the header is read, so a
 * truncated or damaged image still gets a name. Data that matches no known header gives "?".
 * <p>
 * Usage: setInput, then check, then getFormatName. The format name is upper case, for example
 * "JPEG", "PNG" or "GIF"; callers use it in lower case as a file extension.
 */
public class ImageInfo {

    /**
     * Name given when the format is unknown or check has not run.
     */
    public static final String UNKNOWN = "?";

    /**
     * Long enough for every header tested in check.
     */
    private static final int HEADER_LENGTH = 12;

    private InputStream input;
    private String formatName = UNKNOWN;

    /**
     * The stream is read from its current position by check and is not closed.
     */
    public void setInput(InputStream input) {
        this.input = input;
        this.formatName = UNKNOWN;
    }

    /**
     * Reads the header and sets the format name. Returns true when the format was recognised.
     * A missing input or a read error counts as unknown.
     */
    public boolean check() {
        formatName = UNKNOWN;
        if (input == null) {
            return false;
        }
        byte[] header;
        try {
            header = readHeader(input);
        } catch (IOException e) {
            return false;
        }
        formatName = detect(header);
        return !UNKNOWN.equals(formatName);
    }

    public String getFormatName() {
        return formatName;
    }

    private static byte[] readHeader(InputStream in) throws IOException {
        byte[] buffer = new byte[HEADER_LENGTH];
        int total = 0;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total == buffer.length ? buffer : Arrays.copyOf(buffer, total);
    }

    private static String detect(byte[] h) {
        if (startsWith(h, 0xFF, 0xD8, 0xFF)) {
            return "JPEG";
        }
        if (startsWith(h, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) {
            return "PNG";
        }
        if (startsWith(h, 'G', 'I', 'F', '8', '7', 'a') || startsWith(h, 'G', 'I', 'F', '8', '9', 'a')) {
            return "GIF";
        }
        if (startsWith(h, 'I', 'I', 0x2A, 0x00) || startsWith(h, 'M', 'M', 0x00, 0x2A)) {
            return "TIFF";
        }
        if (startsWith(h, '8', 'B', 'P', 'S')) {
            return "PSD";
        }
        if (h.length >= 12 && startsWith(h, 'R', 'I', 'F', 'F')
                && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') {
            return "WEBP";
        }
        // "BM" alone is too common in text, so the reserved header bytes (6 to 9) must be zero
        // as well.
        if (h.length >= 10 && startsWith(h, 'B', 'M') && h[6] == 0 && h[7] == 0 && h[8] == 0 && h[9] == 0) {
            return "BMP";
        }
        return UNKNOWN;
    }

    private static boolean startsWith(byte[] data, int... prefix) {
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((data[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
