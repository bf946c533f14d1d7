package org.obraria.dump.impl.io.reader;

import java.io.IOException;

/**
 * Reads back the records of a single dump, by the id each was written under.
 */
public interface DumpReader {
	public void open() throws IOException, DumpReaderException;
	public void close() throws IOException, DumpReaderException;
	/**
	 * Called between open() and close(); returns the record decoded into its element class.
	 */
	public Object read(int gid) throws IOException, DumpReaderException;
	/**
	 * The number of index slots, so valid ids run from 0 to this count minus 1.
	 */
	public int getEntryCount() throws IOException, DumpReaderException;
}
