/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.core.util;

import java.util.Locale;

/**
 * A byte count for people: "512 bytes", "1.5 kB", "2.0 MB", "1.25 GB" (1 kB = 1024 bytes).
 */
public class FileSize {

	private static final long KB = 1024L;
	private static final long MB = KB * 1024L;
	private static final long GB = MB * 1024L;

	public static String format(long size) {
		if (size < KB) {
			return size + " bytes";
		}
		if (size < MB) {
			return String.format(Locale.ENGLISH, "%.1f kB", size / (double) KB);
		}
		if (size < GB) {
			return String.format(Locale.ENGLISH, "%.1f MB", size / (double) MB);
		}
		return String.format(Locale.ENGLISH, "%.2f GB", size / (double) GB);
	}
}
