/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Duration text such as "5d", "1w 2d", "3h30m" or "45m". Units: w (7 days), d (24 hours),
 * h (hours), m (minutes), s (seconds), case ignored; parts may be run together or separated by
 * blanks. A bare number counts as minutes.
 */
public class DateUtils {

	private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhms])", Pattern.CASE_INSENSITIVE);
	private static final Pattern BARE = Pattern.compile("\\d+");

	/**
	 * @return the duration in seconds
	 * @throws InvalidDurationException for blank text or text that is not made of duration parts
	 */
	public static long getDuration(String durationString) throws InvalidDurationException {
		if (durationString == null || durationString.trim().length() == 0) {
			throw new InvalidDurationException("No duration given");
		}
		String text = durationString.trim();
		if (BARE.matcher(text).matches()) {
			return Long.parseLong(text) * 60L;
		}
		Matcher m = PART.matcher(text);
		double seconds = 0;
		int end = 0;
		while (m.find()) {
			if (text.substring(end, m.start()).trim().length() > 0) {
				throw new InvalidDurationException("Invalid duration: " + durationString);
			}
			double amount = Double.parseDouble(m.group(1));
			switch (Character.toLowerCase(m.group(2).charAt(0))) {
				case 'w':
					seconds += amount * 7 * 24 * 3600;
					break;
				case 'd':
					seconds += amount * 24 * 3600;
					break;
				case 'h':
					seconds += amount * 3600;
					break;
				case 'm':
					seconds += amount * 60;
					break;
				default:
					seconds += amount;
					break;
			}
			end = m.end();
		}
		if (end == 0 || text.substring(end).trim().length() > 0) {
			throw new InvalidDurationException("Invalid duration: " + durationString);
		}
		return Math.round(seconds);
	}
}
