/*
 * Holds a fixed-size byte payload tagged with a type string; the array is allocated once in the
 * constructor and refilled by setData.
 */
package com.fensabex.justsuite;

public class JustSuiteBinaryMessage {

	String type;

	int length;

	byte[] data;

	public JustSuiteBinaryMessage(int _length, String _type) {
		type = _type;
		length = _length;
		data = new byte[length];
	}

	public boolean setData(byte[] _packet) {
		// Copies exactly length bytes from the start of the packet, so extra bytes are ignored and
		// a shorter packet throws IndexOutOfBoundsException.
		System.arraycopy(_packet, 0, data, 0, length);
		return true;
	}

	public byte[] getData() {
		return data;
	}

	public String getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

}
