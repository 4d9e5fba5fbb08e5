/*
 * Message base that keeps its values in a KeyValueDictionary sized by the key count. The update
 * method copies incoming values into that dictionary, and the typed getters read them back by key,
 * so values are only visible after update has run.
 */
package com.fensabex.justsuite.messages;

import com.fensabex.justsuite.util.KeyValueDictionary;

/**
 * Base class for messages that keep their values in a buffer.
 *
 */
public abstract class ToaBufferedXmlMessage extends TOAXmlMessage {

	private final KeyValueDictionary buffer;

	/**
	 * Constructor.
	 *
	 * @param _id
	 * @param _keyCount
	 */
	public ToaBufferedXmlMessage(String _id, int _keyCount) {
		super(_id, _keyCount);
		// Runs after super has stored the key count, so the dictionary capacity matches the count
		// passed to this constructor.
		this.buffer = new KeyValueDictionary(getKeyCount());
	}

	/**
	 * Final, so every subclass receives updates only through buffer.set.
	 */
	@Override
	public final void update(KeyValueDictionary _incoming) {
		buffer.set(_incoming);
	}

	public boolean getBool(String _key) {
		return buffer.getBoolean(_key);
	}

	public int getInt(String _key) {
		return buffer.getInt(_key);
	}

	public long getLong(String _key) {
		return buffer.getLong(_key);
	}

	public double getDouble(String _key) {
		return buffer.getDouble(_key);
	}

	public String getString(String _key) {
		return buffer.getString(_key);
	}

	@Override
	public String toString() {
		// Shows the buffer contents rather than the id and key count printed by the base toString.
		return getClass().getName() + "[" + buffer.toString() + "]";
	}
}
