package org.obraria.dump.impl.io.writer.rawstream;

/**
 * Index entry of one record written by RawDumpWriter: its id, and where its bytes lie in the file.
 */
class RawEntry {
	int id;
	int offset;
	int length;

	RawEntry(int id, int offset) {
		this.id = id;
		this.offset = offset;
	}
}
