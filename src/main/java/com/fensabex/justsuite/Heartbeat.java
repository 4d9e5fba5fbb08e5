package com.fensabex.justsuite;

/**
 * Just:Suite Heartbeat message.
 *
 */
public class Heartbeat {
	/** Timecode string. */
	public String timecode;
}
