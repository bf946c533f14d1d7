package org.obraria.dump.impl.io.writer;

import java.io.IOException;

/**
 *
 * The DumpWriter is resposible for output of a single dump, using the various facilities provided by
 * the dump classes to implement the selected file format.  The DumpWriter is presented with dumpable
 * objects which they write to the selected output stream.
 *
 */
public interface DumpWriter {
	public void setFileName(String fileName);
	public String getFileName();
	public void open(String fileName) throws IOException, DumpWriterException;
	public void open() throws IOException, DumpWriterException;
	public void close() throws IOException, DumpWriterException;
	/**
	 * Called between open() and close(); the id names the object within the dump.
	 */
	public void write(int id, Object anObject) throws IOException, DumpWriterException;
}
