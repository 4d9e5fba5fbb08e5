/*
 * Names one buffered XML message and its three keys; construction passes the identifier and key
 * count to ToaBufferedXmlMessage.
 */
package com.fensabex.justin.messages;

import com.fensabex.justsuite.messages.ToaBufferedXmlMessage;

public class ToaXmlEngineMemoryData extends ToaBufferedXmlMessage {

	public static final String
	
	ID = "engineMemoryData",
	
	FREE_RAM = "freeRam",
	USED_RAM = "usedRam",
	APP_RAM = "appRam";
	
	/**
	 * Equals the number of key constants declared above, not counting ID.
	 */
	private static final int
	
	KEY_COUNT = 3;
	
	public ToaXmlEngineMemoryData () {
		super(ID, KEY_COUNT);
	}

}
