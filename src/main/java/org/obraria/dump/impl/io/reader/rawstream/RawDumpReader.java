package org.obraria.dump.impl.io.reader.rawstream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.Encodeable;
import org.obraria.dump.impl.io.reader.DumpReader;
import org.obraria.dump.impl.io.reader.DumpReaderException;
import org.obraria.dump.impl.io.reader.DumpReaderUtil;
import org.obraria.dump.impl.io.writer.rawstream.RawDumpWriter;

/**
 * Reads a file written by RawDumpWriter: the version int, the records, "EYECATCHER", the index of
 * (offset, length) int pairs with slot i for id i, and last the index offset and the index size.
 */
public class RawDumpReader implements DumpReader {
	private static final String EYECATCHER = "EYECATCHER";

	private String fileName;
	private RandomAccessFile file;
	private int[] offsets;
	private int[] lengths;

	public RawDumpReader(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Checks the version and the eyecatcher, then loads the whole index.
	 */
	public void open() throws IOException, DumpReaderException {
		file = new RandomAccessFile(fileName, "r");
		if (file.length() < 12 || file.readInt() != RawDumpWriter.WRITER_VERSION) {
			close();
			throw new DumpReaderException("Not a dump file, or written by another version: " + fileName);
		}
		file.seek(file.length() - 8);
		int indexOffset = file.readInt();
		int indexSize = file.readInt();

		// The eyecatcher stands just before the index: a presence byte, then writeUTF's form.
		int eyecatcherOffset = indexOffset - 3 - EYECATCHER.length();
		if (eyecatcherOffset < 4 || indexSize < 0 || (long) indexOffset + indexSize + 8 != file.length()) {
			close();
			throw new DumpReaderException("Damaged dump file, index not found: " + fileName);
		}
		file.seek(eyecatcherOffset);
		if (file.readByte() != 1 || !EYECATCHER.equals(file.readUTF())) {
			close();
			throw new DumpReaderException("Damaged dump file, eyecatcher not found: " + fileName);
		}

		int count = indexSize / 8;
		byte[] index = new byte[indexSize];
		file.readFully(index);
		BinaryDecoder decoder = new BinaryDecoder(new ByteArrayInputStream(index));
		offsets = new int[count];
		lengths = new int[count];
		for (int i = 0; i < count; i++) {
			offsets[i] = decoder.readInt();
			lengths[i] = decoder.readInt();
		}
		// The meta record carries the settings that the other records were written with.
		try {
			read(DumpMeta.META_IDENTIFIER);
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	public void close() throws IOException, DumpReaderException {
		if (file != null) {
			file.close();
			file = null;
		}
	}

	public int getEntryCount() {
		return offsets.length;
	}

	/**
	 * Creates the element class named by the record's class identifier and lets it decode the rest.
	 */
	public synchronized Object read(int gid) throws IOException, DumpReaderException {
		if (gid < 0 || gid >= offsets.length || lengths[gid] < 1) {
			throw new DumpReaderException("No entry " + gid + " in dump " + fileName);
		}
		byte[] record = new byte[lengths[gid]];
		file.seek(offsets[gid]);
		file.readFully(record);

		BinaryDecoder decoder = new BinaryDecoder(new ByteArrayInputStream(record));
		Class theClass = DumpReaderUtil.getClassOfDumppedObject(decoder.readClassIdentifier());
		Encodeable element;
		try {
			element = (Encodeable) theClass.newInstance();
		} catch (Exception e) {
			throw new DumpReaderException("Unable to create " + theClass.getName() + " for entry " + gid + ": " + e);
		}
		element.decode(decoder);
		return element;
	}
}
