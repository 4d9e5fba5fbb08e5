/*
 * Declares a single-key buffered XML message and passes its identifier and key count to the
 * superclass.
 */
package com.fensabex.justin.messages;

import com.fensabex.justsuite.messages.ToaBufferedXmlMessage;

public class ToaXmlRetEncoderCount extends ToaBufferedXmlMessage {

	public static final String
	
	ID = "retEncoderCount",
	
	ENCODER_COUNT = "encoderCount";
	
	/**
	 * One, matching the single key constant ENCODER_COUNT.
	 */
	private static final int
	
	KEY_COUNT = 1;
	
	public ToaXmlRetEncoderCount () {
		super(ID, KEY_COUNT);
	}

}
