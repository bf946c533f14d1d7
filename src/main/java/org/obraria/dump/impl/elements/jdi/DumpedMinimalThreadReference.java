/*
 * Stands in for a thread that was captured with only its name, its frame count and its list of
 * stack frames. The capture constructor reads each of the three from the JDI mirror, and every
 * failure is stored as a reference to the exception beside the value it concerns. Each frame is
 * registered through the registry under a key built from its depth, at the minimal frame
 * complexity. encode and decode handle the six fields in one matching order. All other thread and
 * object queries throw UnsupportedOperationException.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedMinimalThreadReference extends DumpedThreadReference {

	public static final int COMPLEXITY = 0;
	
	/**
	 * Create a HashKey for the aMirror object.
	 */
	public static HashKey hash(ObjectRegistry registry, ThreadReference aMirror) {
		// Uses the generic object-reference key, so the thread is keyed like any other object
		// reference to the same mirror.
		return DumpedObjectReference.hash(registry, aMirror);
	}
	
	public byte getClassIdentifier() {
		// Type tag for this record in the binary stream.
		return 50;
	}
	
	
	public DumpedMinimalThreadReference() {
		
	}
	
	/**
	 * Each of the three reads has its own try block, so a failure in one does not stop the others.
	 */
	public DumpedMinimalThreadReference(PendingDumpTask task, final ObjectRegistry registry) {
		// Extract the basic attributes for this class.
		ThreadReference tr = (ThreadReference) task.getJDIObject();
		Iterator iterator;
		int i;

		// Extract the name.
		try {
			name = tr.name();
		} catch (Exception t) {
			nameException = registry.lookup(t);
		}

		// Extract the frame count.
		try {
			// If this fails, frameCount keeps whatever value it already had, and
			// frameCountException records the reason.
			frameCount = tr.frameCount();
		} catch (Exception t) {
			frameCountException = registry.lookup(t);
		}

		// Extract stack frames.
		try {
			// Per JDI, the list starts at the current frame, so index 0 is the top of the stack.
			List rawList = tr.frames();
			// The array is sized before any lookup is made. If the lookup for the second of three
			// frames throws, frames[0] is already set, frames[1] and frames[2] stay null, and
			// framesException records the error.
			frames = new DeferredReference[rawList.size()];
			iterator = rawList.iterator();

			// depth and i advance together, so each frame is stored at the index that matches its
			// depth; for example, the frame at list position 2 is stored at frames[2] and keyed
			// with depth 2.
			int depth = 0;
			for (i = 0; iterator.hasNext();) {
				StackFrame sf = (StackFrame) iterator.next();

				// Each frame is registered under the DumpedStackFrame class with the minimal frame
				// complexity. So the frames themselves are captured only to the extent
				// DumpedMinimalStackFrame provides.
				frames[i++] = registry
						.lookup(
								DumpedStackFrame.class,
								sf,
								DumpedStackFrame.hash(registry, sf, depth++),
								DumpedMinimalStackFrame.COMPLEXITY);
			}
		} catch (Exception t) {
			// The failure is recorded, but any frame references already filled in stay in the
			// array.
			framesException = registry.lookup(t);
		}
		
	}

	/**
	 * The fields are written as name, nameException, frameCount, frameCountException, frames and
	 * framesException, and decode must follow this exact order.
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		// Encode the super class attributes.
		encoder.writeUTF(name);
		encoder.writeDeferredReference(nameException);
		// The count is written even when its read failed; in that case the exception reference
		// written next is what explains it.
		encoder.writeInt(frameCount);
		encoder.writeDeferredReference(frameCountException);
		encoder.writeDeferredReferenceArray(frames);
		encoder.writeDeferredReference(framesException);
		
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		// Decode the super class attributes.
		name = decoder.readUTF();
		nameException = decoder.readDeferredReference();
		frameCount = decoder.readInt();
		frameCountException = decoder.readDeferredReference();
		// The array is read back as it was written, including any null entries left by a failure
		// partway through capture.
		frames = decoder.readDeferredReferenceArray();
		framesException = decoder.readDeferredReference();
	}


	public List ownedMonitors() throws IncompatibleThreadStateException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public int status() {
		// Thread status, group and monitor data are not captured at this level, so these queries
		// throw.
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public ThreadGroupReference threadGroup() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public ReferenceType referenceType() {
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

	/**
	 * The minimal thread keeps no unique id or collected flag, so both queries throw.
	 */
	public long uniqueID() {
		throw new UnsupportedOperationException("Operation not supported in this context");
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

	public Type type() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public VirtualMachine virtualMachine() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

}
