/*
 * Integer codes for recording modes, numbered consecutively from zero as plain int constants.
 */
package com.fensabex.justin.messages.def;

public class RecordingMode {
	
	public static final int
	
	BATCH = 0,
	CRASH = 1,
	SCHEDULED = 2;
	
}
