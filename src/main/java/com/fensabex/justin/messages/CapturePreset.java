/*
 * Plain settings holder with no behaviour; unassigned ints read zero and Strings read null.
 */
package com.fensabex.justin.messages;

public class CapturePreset {

	public int aspectRatio, tvNorm, audioChannels, timecodeSource, container, framerate, videoWidth, videoHeight, audioAlignment, capturePresetID;
	public String name, componentString, codecName, fileName, clipLength;
	
}
