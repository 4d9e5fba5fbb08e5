/*
 * Parses XML strings through JustSuiteMessageHandler and checks the KeyValueDictionary it fills.
 * The checks also cover the defaults its typed getters give for a missing key, and show that each
 * parse clears what the one before stored.
 */
package com.fensabex.justsuite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fensabex.justsuite.util.KeyValueDictionary;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class JustSuiteMessageHandlerTest {

	@Test
	void fillsTypeAttributesAndChildTextAndMissingKeysGiveDefaults() throws Exception {
		JustSuiteMessageHandler handler = new JustSuiteMessageHandler();
		// ref has a child element, so ref itself is stored nowhere; its flag child is stored flat
		// under "flag", and the text "1" reads as true.
		String xml = "<masterTimecode channel=\"A\"><hours>10</hours><minutes>2</minutes><ref><flag>1</flag></ref></masterTimecode>";
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), handler);
		KeyValueDictionary kvd = handler.getDictionary();
		assertEquals("masterTimecode", kvd.getString(JustSuiteConnection.KEY_MESSAGE_TYPE));
		assertEquals("A", kvd.getString("channel"));
		assertEquals(10, kvd.getInt("hours"));
		assertEquals(2L, kvd.getLong("minutes"));
		assertEquals(true, kvd.getBoolean("flag"));
		assertNull(kvd.getString("seconds"));
		assertEquals(0, kvd.getInt("seconds"));
		assertEquals(0.0, kvd.getDouble("seconds"));
		assertFalse(kvd.getBoolean("seconds"));

		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream("<canRecord/>".getBytes()), handler);
		// The second parse's startDocument clears the same dictionary, leaving only the message
		// type of the attribute-less, child-less <canRecord/>.
		assertEquals(1, kvd.size(), "one message at a time");
	}
}
