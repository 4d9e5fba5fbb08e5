/*
 * Declares the identifier and ten key names of one buffered XML message; the constructor hands the
 * identifier and key count to ToaBufferedXmlMessage.
 */
package com.fensabex.justin.messages;

import com.fensabex.justsuite.messages.ToaBufferedXmlMessage;

public class ToaXmlRecordingStatus extends ToaBufferedXmlMessage {

	public static final String
	
	ID = "recordingStatus",
	
	TIMECODE_SOURCE = "TOAJustInEngineTimecodeSource",
	ALT_STOP_TIMECODE_ACTIVE = "ASTOPA",
	ALT_STOP_TIMECODE = "ASTOPF",
	
	ALT_START_TIMECODE_ACTIVE = "ASTARTA",
	ALT_START_TIMECODE = "ASTARTF",
	
	TC_OFFSET = "TC_OFFSET",
	LICENSE = "LICENSE",
	REC_MODE = "REC_MODE",
	AUDIO_PORT = "AUDIO_PORT",
	WRITING_PROXY = "TOAJustInEngineWritingProxy";
	
	/**
	 * Ten: one for each key constant declared above, from TIMECODE_SOURCE through WRITING_PROXY,
	 * with ID not counted.
	 */
	private static final int
	
	KEY_COUNT = 10;
	
	public ToaXmlRecordingStatus () {
		super(ID, KEY_COUNT);
	}

}
