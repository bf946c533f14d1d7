/*
 * Stands in for a string reference that was captured with only its text. The capture constructor
 * reads the text from the JDI mirror, and if the read fails it sets value to null and keeps the
 * reference to the exception. encode and decode write and read the text and then the failure
 * reference, and value() checks the failure before it returns the text. hash reuses the generic
 * object-reference key, and every other object query throws UnsupportedOperationException. The
 * collection controls do nothing.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedMinimalStringReference extends DumpedStringReference {

	public static final int COMPLEXITY = 0;
	
	/**
	 * Create a HashKey for the aMirror object.
	 */
	public static HashKey hash(final ObjectRegistry registry, final StringReference aMirror) {
		// Delegates to the object-reference hash, so a string mirror gets the same key here as it
		// would get as a plain object reference.
		return DumpedObjectReference.hash(registry, aMirror);
	}
	
	public byte getClassIdentifier() {
		// Type tag for this record in the binary stream.
		return 49;
	}
	
	
	public DumpedMinimalStringReference() {
		super();
	}

	/**
	 * No superclass capture is invoked, so only value and valueException are set here.
	 */
	public DumpedMinimalStringReference(PendingDumpTask task, final ObjectRegistry registry) {
		// Extract the attributes of this class.
		final StringReference sr = (StringReference) task.getJDIObject();

		// Extract the string value
		try {
			// The task's mirror must be a StringReference; the cast above throws otherwise.
			value = sr.value();
		} catch (Exception t) {
			// Clears value explicitly so that a failed read never leaves text behind with a
			// recorded exception.
			value = null;
			valueException = registry.lookup(t);
		}
	}

	public void encode(final BinaryEncoder encoder) throws IOException {
		// Text first, then the failure reference; decode reads them back in this same order.
		encoder.writeUTF(value);
		encoder.writeDeferredReference(valueException);
	}

	public void decode(final BinaryDecoder decoder) throws IOException {
		value = decoder.readUTF();
		valueException = decoder.readDeferredReference();
	}

	public String value() {
		// Checks the recorded failure through checkRuntimeException before it returns the text,
		// which is null whenever capture failed.
		checkRuntimeException(valueException);
		return value;
	}

	public ReferenceType referenceType() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public Value invokeMethod(ThreadReference thread, Method method,
			List arguments, int options) throws InvalidTypeException,
			ClassNotLoadedException, IncompatibleThreadStateException,
			InvocationException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public Value getValue(Field sig) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public Map getValues(List theFields) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public void setValue(Field field, Value value) throws InvalidTypeException,
			ClassNotLoadedException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public long uniqueID() {
		// Unlike the minimal object reference, no unique id is captured for strings, so this
		// throws.
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	/**
	 * Collection control has no effect on dumped data, so this and enableCollection are empty.
	 */
	public void disableCollection() {
	}

	public void enableCollection() {
	}

	public boolean isCollected() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public List waitingThreads() throws IncompatibleThreadStateException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public ThreadReference owningThread() throws IncompatibleThreadStateException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public int entryCount() throws IncompatibleThreadStateException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	
}
