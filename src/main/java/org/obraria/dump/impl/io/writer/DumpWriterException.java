/*
 * Checked exception that dump writers throw, with or without a message.
 */
package org.obraria.dump.impl.io.writer;

public class DumpWriterException extends Exception {
	public DumpWriterException() {
		super();
	}
	
	public DumpWriterException(String msg) {
		super(msg);
	}
}
