/*
 * Feeds raw packets straight to JustConnectConnection.handlePacket, with no server: each packet
 * must be reported handled, and a "!bin!" header with an out-of-range length must leave binaryMsg
 * null.
 */
package com.fensabex.justconnect;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class JustConnectConnectionTest {

	@Test
	void binaryHeaderWithLengthOutOfRangeIsIgnored() throws Exception {
		JustConnectConnection connection = new JustConnectConnection(SAXParserFactory.newInstance(), "h", "ip", "app", "user");
		// A length far too large and a negative one are each tried, and binaryMsg is checked after
		// each.
		assertTrue(connection.handlePacket("!bin! 1024000 proxyframe".getBytes()));
		assertNull(connection.binaryMsg);
		assertTrue(connection.handlePacket("!bin! -1 proxyframe".getBytes()));
		assertNull(connection.binaryMsg);
	}

	@Test
	void handshakeIsHandled() throws Exception {
		JustConnectConnection connection = new JustConnectConnection(SAXParserFactory.newInstance(), "h", "ip", "app", "user");
		assertTrue(connection.handlePacket("handshake".getBytes()));
	}
}
