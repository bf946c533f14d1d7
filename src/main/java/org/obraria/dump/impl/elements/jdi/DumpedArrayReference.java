/*
 * Captures an array mirror from a live VM and serves it back through the JDI ArrayReference
 * interface once it is read from a dump. The constructor reads the length and turns each element
 * into a deferred reference through DumpedValue. encode and decode carry these after the
 * object-reference fields. The first read access resolves the deferred references into a list and
 * drops the array. A failure while reading the array is stored as an exception reference, and
 * every getter passes it to checkRuntimeException before touching the values.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

/**
 * Snapshot of an array: its length and a deferred reference to each element's value, null for a
 * null element. The elements are resolved on first access.
 */
public class DumpedArrayReference extends DumpedObjectReference implements ArrayReference {
	public static final int COMPLEXITY = 0;

	private int length;
	private DeferredReference[] values;
	private DeferredReference valuesException;
	private transient List resolvedValues;

	public static HashKey hash(ObjectRegistry registry, ObjectReference aMirror) {
		return DumpedObjectReference.hash(registry, aMirror);
	}

	public DumpedArrayReference() {
		//Serialization constructor
	}

	/**
	 * Adds the element references and the exception reference to the superclass's list, so the
	 * gids of the element records and of any exception record are listed with the object's own
	 * references.
	 */
	public IntList getForwardReferences() {
		IntList fRef = super.getForwardReferences();
		fRef.add(values);
		fRef.add(valuesException);
		return fRef;
	}

	public DumpedArrayReference(PendingDumpTask task, ObjectRegistry registry) {
		super(task, registry);
		ArrayReference ar = (ArrayReference)(task.getJDIObject());

		try {
			length = ar.length();
			List rawValues = ar.getValues();
			values = new DeferredReference[rawValues.size()];

			Iterator iterator = rawValues.iterator();
			int i = 0;
			while(iterator.hasNext()) {
				values[i++] = DumpedValue.getSpecificDeferredReference(registry, (Value)(iterator.next()));
			}
		} catch(Exception e) {
			valuesException = registry.lookup(e);
			values = null;
		}
	}

	/**
	 * The field order must match decode exactly.
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		super.encode(encoder);
		encoder.writeInt(length);
		encoder.writeDeferredReferenceArray(values);
		encoder.writeDeferredReference(valuesException);
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		super.decode(decoder);
		length = decoder.readInt();
		values = decoder.readDeferredReferenceArray();
		valuesException = decoder.readDeferredReference();
	}

	public byte getClassIdentifier() { return 1; }

	/**
	 * This runs only once: after the first call values is null and later calls reuse
	 * resolvedValues. resolvedValues is transient and starts null after decode, so every reader
	 * must call this before using it.
	 */
	private void resolveValues() {
		if(values!=null && valuesException==null) {
			resolvedValues = new ArrayList(values.length);
			resolve(values, resolvedValues);
			//release memory
			values = null;
		}
	}

	public int length() {
		checkRuntimeException(valuesException);
		return length;
	}

	public Value getValue(int index) {
		checkRuntimeException(valuesException);
		resolveValues();
		return (Value)(resolvedValues.get(index));
	}

	public List getValues() {
		checkRuntimeException(valuesException);
		resolveValues();
		return resolvedValues;
	}

	/**
	 * A length of -1 means every element from index to the end, as in JDI.
	 */
	public List getValues(int index, int length) {
		checkRuntimeException(valuesException);
		resolveValues();
		// For example, with 10 elements getValues(4, 3) returns elements 4 to 6, and getValues(4,
		// -1) returns 4 to 9. Returning a copy keeps callers from altering the cached list.
		int end = (length == -1) ? resolvedValues.size() : index + length;
		return new ArrayList(resolvedValues.subList(index, end));
	}

	/**
	 * A dumped array is read-only.
	 */
	public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public void setValues(List values) throws InvalidTypeException, ClassNotLoadedException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public void setValues(int index, List values, int srcIndex, int length) throws InvalidTypeException, ClassNotLoadedException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
}
