package com.fensabex.justsuite;

public class JustSuiteUtils {

	/** example: 22:14:10:08 */
	public static final String TIMECODE_FORMAT = "%02d:%02d:%02d:%02d";

	/**
	 * Formats a timecode string.
	 *
	 * @param _hours
	 * @param _minutes
	 * @param _seconds
	 * @param _frames
	 * @return timecode string.
	 */
	public static String timeCodeToString(int _hours, int _minutes, int _seconds, int _frames) {
		return String.format(TIMECODE_FORMAT, _hours, _minutes, _seconds, _frames);
	}

}
