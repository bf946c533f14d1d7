/*
 * Stands in for a stack frame that was captured with only its location. hash builds the frame's
 * registry key from its thread and depth. Before building the key, it resolves the owning thread
 * through the registry. The capture constructor stores either the location reference or the
 * reference to the exception raised while reading it. encode and decode handle only that one
 * field, and every other frame query throws UnsupportedOperationException.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedMinimalStackFrame extends DumpedStackFrame {

	/**
	 * Complexity level passed to the registry when frames are looked up at this minimal level.
	 */
	public static final int COMPLEXITY = 1;
	/**
	 * Create a HashKey for the aMirror object.
	 */
	public static HashKey hash(ObjectRegistry registry, StackFrame aMirror,
			int depth) {

		// Get the thread reference this stack frame corresponds to.
		ThreadReference tr = aMirror.thread();

		// Find/lookup the gid of the thread reference.
		DeferredReference dr = registry
				.lookup(
						DumpedThreadReference.class,
						tr, DumpedThreadReference.hash(registry, tr),
						1);

		// We now have a gid for the thread reference.
		return new HashKey(ObjectRegistry.combine(dr.getGid(), depth));
	}

	public DumpedMinimalStackFrame() {
		super();
	}

	/**
	 * The superclass default constructor runs implicitly, and location is the only field captured
	 * here.
	 */
	public DumpedMinimalStackFrame(PendingDumpTask task, final ObjectRegistry registry) {
		// Extract the minimum attributes of this class.
		final StackFrame sf = (StackFrame) task.getJDIObject();

		// Extract the location.
		try {
			// Stores the registry's reference for the location; if location() fails, the reference
			// to the exception takes its place in the same field.
			location = DumpedLocation.getSpecificDeferredReference(registry,
					sf.location());
		} catch (Exception t) {
			location = registry.lookup(t);
		}

	}

	public void encode(BinaryEncoder encoder) throws IOException {
		// Only the location is written, so decode must read exactly one deferred reference.
		encoder.writeDeferredReference(location);
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		location = decoder.readDeferredReference();
	}

	public byte getClassIdentifier() {
		// Type tag for this record in the binary stream.
		return 51;
	}

	public ThreadReference thread() {
		// Thread, variables, this-object and VM queries are not kept at this level, so every one
		// of them throws.
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public ObjectReference thisObject() {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public Value getValue(LocalVariable variable) {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public List getArgumentValues() {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public Map getValues(List variables) {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public List visibleVariables() throws AbsentInformationException {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public LocalVariable visibleVariableByName(String name)
			throws AbsentInformationException {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

	public VirtualMachine virtualMachine() {
		throw new UnsupportedOperationException(
				"Operation not supported in this context");
	}

}
