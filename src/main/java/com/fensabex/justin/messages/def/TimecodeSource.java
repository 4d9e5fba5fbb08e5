/*
 * Integer codes for timecode sources as plain int constants, numbered consecutively from zero
 * through six.
 */
package com.fensabex.justin.messages.def;

public class TimecodeSource {
		
	public static final int
	
	COMPUTER_TIME = 0,
	RS422_VTR = 1,
	FIREWIRE_VTR = 2,
	LTC_OVER_AUDIO = 3,
	MIRANDA_LITTLE_RED_LTC = 4,
	CAPTURE_CARD_LTC = 5,
	SDI_EMBEDDED = 6;
}
