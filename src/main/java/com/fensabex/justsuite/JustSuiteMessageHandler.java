package com.fensabex.justsuite;

import com.fensabex.justsuite.util.KeyValueDictionary;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses one XML message into a {@link KeyValueDictionary}: the root element's
 * name under {@link JustSuiteConnection#KEY_MESSAGE_TYPE}, its attributes under
 * their names and the text of each child element under the element's name.
 *
 */
public class JustSuiteMessageHandler extends DefaultHandler {

	protected KeyValueDictionary kvd = new KeyValueDictionary(16);

	/** name of the child element being read, null between fields. */
	protected String pendingField;

	/** text collected for the pending field, null while there is none. */
	protected StringBuilder pendingData;

	private int depth;

	@Override
	public void startDocument() throws SAXException {
		kvd.clear();
		depth = 0;
	}

	@Override
	public void startElement(String _uri, String _localName, String _qName, Attributes _attributes)
			throws SAXException {
		if (depth++ == 0) {
			kvd.set(JustSuiteConnection.KEY_MESSAGE_TYPE, _qName);
			for (int i = 0; i < _attributes.getLength(); i++) {
				kvd.set(_attributes.getQName(i), _attributes.getValue(i));
			}
			return;
		}
		pendingField = _qName;
		pendingData = null;
		startProcessPendingField();
	}

	@Override
	public void characters(char[] _ch, int _start, int _length) throws SAXException {
		if (pendingField != null) {
			if (pendingData == null) {
				pendingData = new StringBuilder();
			}
			pendingData.append(_ch, _start, _length);
		}
	}

	@Override
	public void endElement(String _uri, String _localName, String _qName) throws SAXException {
		depth--;
		if (pendingField != null) {
			if (!endProcessPendingField()) {
				kvd.set(pendingField, (pendingData == null) ? "" : pendingData.toString());
			}
			pendingField = null;
			pendingData = null;
		}
	}

	/**
	 * Called when a child element starts; {@link #pendingField} holds its name.
	 */
	public void startProcessPendingField() {
	}

	/**
	 * Called when a child element ends.
	 *
	 * @return true if the field was taken, so it is not stored in the dictionary.
	 */
	public boolean endProcessPendingField() {
		return false;
	}

	public KeyValueDictionary getDictionary() {
		return kvd;
	}

}
