package com.fensabex.justsuite;

import com.fensabex.justsuite.util.KeyValueDictionary;

/**
 * Just:Suite message listener.
 *
 */
public interface JustSuiteMessageListener {

	/**
	 * onMessage() with XML based message.
	 *
	 * @param _connection
	 * @param _packet
	 * @param _message
	 * @param _dict
	 * @param _alreadyHandled
	 */
	void onMessage(JustSuiteConnection _connection, byte[] _packet, String _message, KeyValueDictionary _dict,
			boolean _alreadyHandled);

	/**
	 * onBinaryMessage().
	 *
	 * @param _connection
	 * @param _message
	 */
	void onBinaryMessage(JustSuiteConnection _connection, JustSuiteBinaryMessage _message);

	/**
	 * onHeartbeat().
	 *
	 * @param _connection
	 * @param _heartbeat
	 */
	void onHeartbeat(JustSuiteConnection _connection, Heartbeat _heartbeat);

}
