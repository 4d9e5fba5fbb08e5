package com.fensabex.justsuite.util;

import java.util.HashMap;

/**
 * The values of one message, by key. Values are kept as received; the typed
 * getters parse the stored text.
 *
 */
public class KeyValueDictionary extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public KeyValueDictionary(int _capacity) {
		super(_capacity);
	}

	public void set(String _key, Object _value) {
		put(_key, _value);
	}

	/**
	 * Copies in all the entries of another dictionary.
	 *
	 * @param _other
	 */
	public void set(KeyValueDictionary _other) {
		putAll(_other);
	}

	public String getString(String _key) {
		Object value = get(_key);
		return (value == null) ? null : value.toString();
	}

	public int getInt(String _key) {
		String value = getString(_key);
		return (value == null) ? 0 : Integer.parseInt(value);
	}

	public long getLong(String _key) {
		String value = getString(_key);
		return (value == null) ? 0 : Long.parseLong(value);
	}

	public double getDouble(String _key) {
		String value = getString(_key);
		return (value == null) ? 0 : Double.parseDouble(value);
	}

	public boolean getBoolean(String _key) {
		String value = getString(_key);
		return (value != null) && (value.equals("1") || Boolean.parseBoolean(value));
	}

}
