package org.obraria.dump.impl.elements.meta;

import java.io.ByteArrayOutputStream;

/**
 * {@link java.io.ByteArrayOutputStream ByteArrayOutputStream} which
 * supports direct access to the internal buffer and count. 
 * @see ByteArrayOutputStream
 */
class ByteArrayDumperStream extends ByteArrayOutputStream {
	private final DumpedMeta meta;

	/**
	 * Creates a new <code>ByteArrayOutputStream</code>, with a buffer
	 * capacity of the specified size, in bytes.
	 * 
	 * @param size the initial size.
	 * @exception IllegalArgumentException if size is negative.
	 */
	ByteArrayDumperStream(DumpedMeta meta, int size) {
		super(size);
		this.meta = meta;
	}

	public int getCount() {
		return count;
	}

	public byte[] getBuf() {
		return buf;
	}

}
