package com.fensabex.justsuite.messages;

/**
 * Abstract class for processing messages "directly" - that is:as they are
 * received.
 *
 */
public abstract class ToaDirectXmlMessage extends TOAXmlMessage {

	/**
	 * Constructor - just setup the key count and IDs.
	 *
	 * @param _id
	 * @param _keyCount
	 */
	public ToaDirectXmlMessage(String _id, int _keyCount) {
		super(_id, _keyCount);
	}
}
