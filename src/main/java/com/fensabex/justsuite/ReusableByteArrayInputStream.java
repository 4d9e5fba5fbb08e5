/*
 * Lets one ByteArrayInputStream read successive arrays; setBuffer swaps in the backing array and
 * rewinds so the whole new array is readable.
 */
package com.fensabex.justsuite;

import java.io.ByteArrayInputStream;

public class ReusableByteArrayInputStream extends ByteArrayInputStream {

	public ReusableByteArrayInputStream(byte[] _buffer) {
		super(_buffer);
	}

	public void setBuffer(byte[] _buffer) {
		this.buf = _buffer;
		this.pos = 0;
		this.count = buf.length;
	}

}
