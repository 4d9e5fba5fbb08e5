/*
 * Plain holder of public fields; unset ints read zero, Strings null.
 */
package com.fensabex.justin.messages;

public class DestinationPreset {

	public int containerType, redundancyType, pathType, destinationPresetID;
	public String name, path;
	
}
