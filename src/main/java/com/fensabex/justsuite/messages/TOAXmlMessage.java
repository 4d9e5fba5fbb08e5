/*
 * Abstract base for XML message wrappers that fixes an id and a key count at construction and
 * leaves update to subclasses. Subclasses decide how an incoming KeyValueDictionary is absorbed.
 */
package com.fensabex.justsuite.messages;

import com.fensabex.justsuite.util.KeyValueDictionary;

/**
 * Base class for Just:Infinity xml message wrapper classes.
 *
 */
public abstract class TOAXmlMessage {

	private String id = "";
	private int keyCount = 0;

	/**
	 * This constructor throws if it is reached reflectively, so every instance must come through
	 * the (id, keyCount) constructor.
	 */
	@SuppressWarnings("unused")
	private TOAXmlMessage() throws InstantiationException {
		throw new InstantiationException();
	}

	public TOAXmlMessage(String _id, int _keyCount) {
		this.id = _id;
		this.keyCount = _keyCount;
	}

	public String getID() {
		return this.id;
	}

	public int getKeyCount() {
		return keyCount;
	}

	/**
	 * Update from this data.
	 *
	 * @param _dict
	 */
	public abstract void update(KeyValueDictionary _dict);

	@Override
	public String toString() {
		// A message with id "x" and key count 3 prints as ClassName[id=x,key count=3].
		return getClass().getName() + "[" + "id=" + this.id + ",key count=" + this.keyCount + "]";
	}
}
