/*
 * Writes a dump as one binary file: open writes a version int, each write encodes one object
 * through the BinaryEncoder and records its id, start offset and byte length, and close appends
 * the index and trailer. The calls must come in the order open, write as often as needed, then
 * close, because write and close use the encoder and stream that open creates. The file ends with
 * the marker string, one (offset, length) int pair per id from 0 up to the highest id, then the
 * index offset and the index byte size.
 */
package org.obraria.dump.impl.io.writer.rawstream;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.io.BinaryEncoder;
import org.obraria.dump.impl.io.Encodeable;
import org.obraria.dump.impl.io.writer.DumpWriter;
import org.obraria.dump.impl.io.writer.DumpWriterException;

public class RawDumpWriter implements DumpWriter {
	public static final int WRITER_VERSION = 1;
	private static final int BUFFER_SIZE = 512 * 1024;

	private String fileName;
	private DataOutputStream out;
	private BinaryEncoder encoder;
	/**
	 * RawEntry records in the order written; close sorts them by id before building the index.
	 */
	private List entries = new ArrayList();

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return fileName;
	}


	/**
	 * The version int is the first value in every file; the index starts empty.
	 */
	public void open() throws IOException, DumpWriterException {
		entries.clear();
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fileName), BUFFER_SIZE));
		encoder = new BinaryEncoder(out);
		encoder.writeInt(WRITER_VERSION);
	}

	public void open(String fileName) throws IOException, DumpWriterException {
		setFileName(fileName);
		open();
	}

	public void close() throws IOException, DumpWriterException {
		// Sorts ascending by id so that an entry's position in the index equals its id.
		Collections.sort(entries, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((RawEntry) o1).id - ((RawEntry) o2).id;
			}
		});

		encoder.writeUTF("EYECATCHER");

		Iterator iterator = entries.iterator();
		// Taken after the marker string, so this is the file offset of the first index pair that
		// the trailer points to.
		int indexOffset = encoder.getOffset();

		int next = 0;
		while (iterator.hasNext()) {
			RawEntry entry = (RawEntry) iterator.next();
			// Fills missing ids with a (0, -1) pair; for ids 0, 1 and 3, id 2 gets the filler,
			// next ends at 4 and the index size is 32 bytes.
			for (; next < entry.id; ++next) {
				System.err.println("Warning! Discontinuous index noted! " + next);
				out.writeInt(0);
				out.writeInt(-1);
			}

			out.writeInt(entry.offset);
			out.writeInt(entry.length);
			++next;
		}

		// Write out the index offset and the index size (entries * 8)
		out.writeInt(indexOffset);
		out.writeInt(next * 8);

		out.close();
	}


	public void write(int id, Object anObject) throws IOException, DumpWriterException {
		// The offset is captured before anything is encoded, so the entry points at the class
		// identifier that starts the record.
		RawEntry entry = new RawEntry(id, encoder.getOffset());
		Encodeable dumpable = (Encodeable) anObject;

		// Resetting makes the byte count cover only this object, class identifier included.
		encoder.resetWrittenBytes();
		encoder.writeClassIdentifier(dumpable.getClassIdentifier());
		dumpable.encode(encoder);

		entry.length = encoder.getWrittenBytes();

		entries.add(entry);
	}

}
