/*
 * Plain holder of public fields; unset ints read zero, booleans false.
 */
package com.fensabex.justin.messages;

public class MasterTimecode {

	public int hours, minutes, seconds, frames, source, refFlags, ltcFlags, ltcFramerate;
	public boolean closedCaptionsAvailable, ltcDropping;
	
}
