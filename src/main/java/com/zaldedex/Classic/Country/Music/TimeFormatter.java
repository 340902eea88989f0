package com.zaldedex.Classic.Country.Music;

import java.util.Locale;

/**
 * Formats a playback position for the time label.
 */
public class TimeFormatter
{
	/**
	 * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String format(int millisecs)
	{
		// Whole seconds only, by integer division: 3,725,999 ms gives 3725 s, shown as "1:02:05".
		int seconds = millisecs / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
