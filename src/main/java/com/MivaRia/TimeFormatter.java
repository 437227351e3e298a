/*
 * Turns milliseconds into a clock-style duration string.
 */
package com.MivaRia;

import java.util.Locale;

/**
 * Formats a play time for the time labels.
 */
public final class TimeFormatter {

	/** "m:ss", or "h:mm:ss" from an hour on; 0 or less gives "0:00". */
	public static String format(int millis) {
		// For 3725000 ms this gives 3725 s, which is 1 h, 2 min and 5 s, shown as 1:02:05.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		return (hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.US, "%d:%02d", minutes, seconds));
	}
}
