/*
 * Stands in for an object reference that was captured with only its type, its unique id and its
 * collected flag. The capture constructor first runs the superclass capture, then reads the three
 * values from the JDI mirror. A failure to read the type is recorded as an exception reference,
 * while failures to read the id or the flag are dropped silently. encode and decode call the
 * superclass first and then handle the three fields in a fixed order. Queries about field values,
 * method calls and monitors throw UnsupportedOperationException, and the collection controls do
 * nothing.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedMinimalObjectReference extends DumpedObjectReference{
	public static final int COMPLEXITY = 0;

	/**
	 * The {@link ReferenceType} of this ObjectReference, or the exception
	 * raised while obtaining it.
	 */
	private DeferredReference referenceType;

	/**
	 * If this ObjectReference has been collected. This attribute is set when
	 * the class is created and then obtained directly from that cached
	 * attribute.
	 */
	private boolean isCollected;

	/**
	 * Unique id of this object reference.
	 */
	private long uniqueId;

	@Override
	public IntList getForwardReferences() {
		// Adds nothing to the superclass references, so referenceType is not listed here.
		return super.getForwardReferences();
	}
	@Override
	public void encode(BinaryEncoder encoder) throws IOException {
		// The superclass data comes first, and decode reads it back in the same position, so the
		// order of both methods must stay in step.
		super.encode(encoder);
		encoder.writeDeferredReference(referenceType);
		encoder.writeBoolean(isCollected);
		encoder.writeLong(uniqueId);
	}
	@Override
	public void decode(BinaryDecoder decoder) throws IOException {
		super.decode(decoder);
		referenceType = decoder.readDeferredReference();
		isCollected =decoder.readBoolean();
		uniqueId = decoder.readLong();
	}
	@Override
	public byte getClassIdentifier() {
		// Type tag for this record in the binary stream.
		return 55;
	}
	
	public DumpedMinimalObjectReference() {
		super();
	}
	
	public DumpedMinimalObjectReference(PendingDumpTask task, final ObjectRegistry registry) {
		// The superclass capture runs before any of the fields below are read.
		super(task, registry);
		

		// Extract the attributes of this class.
		final ObjectReference objectRef = (ObjectReference) task.getJDIObject();

		// Create a DumpedReferenceType DeferredReference
		try {
			// Uses the registry's reference for the object's type; if the call fails, the
			// reference to the exception is stored in the same field.
			referenceType = DumpedReferenceType.getSpecificDeferredReference(
					registry, objectRef.referenceType());
		} catch (Exception t) {
			referenceType = registry.lookup(t);
		}

		// On failure the unique id keeps its default value.
		try {
			// If the read fails, uniqueId keeps the Java default of 0, with no record of the
			// failure.
			uniqueId = objectRef.uniqueID();
		} catch (Exception t) {

		}

		// On failure the collected flag keeps its default value.
		try {
			// If the read fails, isCollected keeps the Java default of false, and nothing records
			// the failure.
			isCollected = objectRef.isCollected();
		} catch (Exception t) {

		}

	}

	public ReferenceType referenceType() {
		// Resolves the deferred reference and casts the result to ReferenceType; the field is null
		// only when nothing was captured or decoded.
		return referenceType != null ? (ReferenceType) referenceType
				.getReference() : null;
	}

	public int referenceTypeGID() {
		// Returns the type's global id straight from the deferred reference without resolving it.
		return referenceType.gid;
	}

	public Value getValue(Field sig) {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public Map getValues(List theFields) {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public void setValue(Field field, Value value) throws InvalidTypeException,
			ClassNotLoadedException {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public Value invokeMethod(ThreadReference thread, Method method,
			List arguments, int options) throws InvalidTypeException,
			ClassNotLoadedException, IncompatibleThreadStateException,
			InvocationException {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	/**
	 * Collection control has no meaning for a dumped object, so this and enableCollection do
	 * nothing.
	 */
	public void disableCollection() {
	}

	public void enableCollection() {
	}

	public boolean isCollected() {
		// Returns the flag as captured or decoded; the target is not asked again.
		return isCollected;
	}

	public long uniqueID() {
		return uniqueId;
	}

	public List waitingThreads() throws IncompatibleThreadStateException {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public ThreadReference owningThread() throws IncompatibleThreadStateException {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public int entryCount() throws IncompatibleThreadStateException {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}
	
}
