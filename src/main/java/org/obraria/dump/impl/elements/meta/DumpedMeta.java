/*
 * Records when a dump was taken and finished, its description, version and an optional map of
 * extra data. It can be built from Properties, copied from a pending task's object, or filled by
 * decode. encode and decode must keep the same field order: a flag byte, the serialized map if
 * present, two times, the description, the version, then a line-location flag. decode stores that
 * flag in a static DumpedMirror field, so the last meta decoded sets it for the whole process.
 */
package org.obraria.dump.impl.elements.meta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.Dumpable;
import org.obraria.dump.impl.elements.jdi.DumpedMirror;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;
import org.obraria.dump.impl.io.writer.DumpWriter;
import org.obraria.dump.impl.io.writer.DumpWriterException;

public class DumpedMeta implements DumpMeta, Dumpable {

	/**
	 * Defaults to construction time; decode and the copy constructor replace it.
	 */
	Date dumpedAt = new Date();
	/**
	 * Stays null until set, but encode calls getTime on it, so it must be set before encoding.
	 */
	Date dumpComplete = null;
	String description = null;
	float version;

	Map extendedData = null;

	/**
	 * Gates only addExtendedData; encode writes the map whenever it is non-null, whatever this
	 * flag says.
	 */
	boolean includeExtendedMetaData = true;

	public DumpedMeta(PendingDumpTask task, ObjectRegistry registry) {
		// The task's object must be a DumpedMeta. Fields are assigned, not copied, so the map and
		// dates are shared with it.
		DumpedMeta theMeta = (DumpedMeta) task.getJDIObject();

		dumpedAt = theMeta.dumpedAt;
		dumpComplete = theMeta.dumpComplete;
		description = theMeta.description;
		version = theMeta.version;
		extendedData = theMeta.extendedData; 
		includeExtendedMetaData = theMeta.includeExtendedMetaData;
	}

	public IntList getForwardReferences() {
		return new IntList();
	}
	
	public DumpedMeta() {
	}
	
	public DumpedMeta(Properties properties) {
		setDescription(properties.getProperty(META_KEY_DESCRIPTION,""));
		// Any value other than "true" (in any case) turns extended data off, so the map stays null
		// and the loop is skipped.
		includedExtendedMetaData(properties.getProperty("includeExtendedMetaData", "true").equalsIgnoreCase("true"));
		if (includeExtendedMetaData) {
	        for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext(); ) {
				String key = (String) iterator.next();
				// Only keys with the user prefix enter the map, each with its string value.
				if (key.startsWith(META_KEY_USER_PREFIX)) {
					extendedData.put(key, properties.getProperty(key));
				}
	        }
		}
	}

	public void dump(DumpWriter writer, int gid) throws IOException, DumpWriterException {
		writer.write(gid, this);
	}

	public void encode(BinaryEncoder encoder) throws IOException {

		if (extendedData == null) {
			encoder.writeByte(0);
		} else {
			encoder.writeByte(1);
			// Reading count and buf directly avoids the copy that toByteArray would make.
			ByteArrayDumperStream dumperStream = new ByteArrayDumperStream(this, 1024);
			ObjectOutputStream oos = new ObjectOutputStream(dumperStream);
			oos.writeObject(extendedData);
			// Closing flushes the object stream, so count covers every serialized byte.
			oos.close();
			
			// The length prefix lets decode size its array exactly; a 300-byte blob writes 300,
			// then those 300 bytes.
			encoder.writeInt(dumperStream.getCount());
			encoder.write(dumperStream.getBuf(),0, dumperStream.getCount());
		}

		encoder.writeLong(dumpedAt.getTime());
		encoder.writeLong(dumpComplete.getTime());
		encoder.writeUTF(description);
		encoder.writeFloat(version);
		// Whether location records were dumped decides which fields other records hold.
		encoder.writeBoolean(DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS);

	}

	public void decode(BinaryDecoder decoder) throws IOException {
		if (decoder.readByte() == 0) {
			extendedData = null;
		} else {
			byte[] fullBlob = new byte[decoder.readInt()];
			decoder.readFully(fullBlob);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(fullBlob));
			// Only the classes that the dumper puts in the map may be read back; int arrays pass.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.HashMap;java.util.Map$Entry;java.lang.String;java.lang.Integer;java.lang.Number;!*"));
			try {
				// A class outside the filter makes readObject throw an InvalidClassException,
				// which leaves this method as an IOException.
				extendedData = (Map) ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException("ClassNotFoundException reading Map for DumpedMeta object");
			}
		}

		setDumpedTime(new Date(decoder.readLong()));
		setDumpComplete(new Date(decoder.readLong()));
		description = decoder.readUTF();
		version = decoder.readFloat();
		DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS = decoder.readBoolean();

	}

	public byte getClassIdentifier() {
		return 0;
	}
	
	/**
	 * Same as dump(writer, gid) with the arguments swapped.
	 */
	public void dump(int id, DumpWriter writer) throws IOException, DumpWriterException {
		writer.write(id,this);
	}
	
	/**
	 * Configure whether this dump will
	 * include extended meta-data that is not
	 * required by JDI-clients.
	 * @param value true:  include extended meta-data; false:  suppress extended meta-data.
	 */
	public void includedExtendedMetaData(boolean value) {
		// If we want it, but none exists allocate a container
		// for the data.   (Preserves existing content.)
		if (value && extendedData == null) {
			extendedData = new HashMap();
		}
		// Passing false keeps any existing map, and encode will still write it.
		includeExtendedMetaData = value;
	}
	
	public void setDumpedTime(Date when) {
		dumpedAt = when;
	}
	
	public Date getDumpedTime() {
		return dumpedAt;
	}
	
	public void setDumpComplete(Date when) {
		dumpComplete = when;
	}
	
	public Date getDumpComplete() {
		return dumpComplete;
	}
	
	/**
	 * Adds an object to the extended meta-data map, if
	 * extended meta-data is included.
	 *
	 * @param key the key for the value
	 * @param value the value to store
	 */
	public void addExtendedData(String key, Object value) {
		// While extended data is off, the call is silently dropped.
		if (includeExtendedMetaData) {
			if (extendedData == null) {
				extendedData = new HashMap();
			}
			extendedData.put(key,value);
		}
	}
	
	public Map getExtendedData() {
		// Never returns null; with no map, callers get the shared immutable empty map.
		return extendedData != null ? extendedData : Collections.EMPTY_MAP;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		// Returns "" rather than null when no description was set.
		return description != null ? description : "";
	}

	public float getVersion() {
		return version;
	}

	public void setVersion(float version) {
		this.version = version;
	}
	
}
