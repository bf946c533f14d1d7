package org.obraria.dump.impl.io.reader;

/**
 * Checked failure raised by DumpReader operations, apart from plain I/O errors.
 */
public class DumpReaderException extends Exception {
	public DumpReaderException(String msg) {
		super(msg);
	}
}
