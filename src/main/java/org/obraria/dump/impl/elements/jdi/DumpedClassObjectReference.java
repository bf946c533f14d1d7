/*
 * Captures a java.lang.Class mirror from a live VM and gives back the type it reflects when read
 * from a dump. The constructor stores either a deferred reference to that type or the exception
 * raised while reading it. Both go in one field, which encode and decode carry after the
 * object-reference fields.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;

import java.io.IOException;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

/**
 * Snapshot of a java.lang.Class instance, keeping the type it reflects.
 */
public class DumpedClassObjectReference extends DumpedObjectReference implements ClassObjectReference {
	public static final int COMPLEXITY = 0;

	/**
	 * Holds the reflected type, or the exception raised while reading it.
	 */
	private DeferredReference reflectedType;

	public static HashKey hash(ObjectRegistry registry, ObjectReference aMirror) {
		return DumpedObjectReference.hash(registry, aMirror);
	}

	public DumpedClassObjectReference() {
		//Serialization constructor
	}

	/**
	 * Adds the gid of the reflected type, or of the exception record, to the superclass's list.
	 */
	public IntList getForwardReferences() {
		IntList fRef = super.getForwardReferences();
		fRef.add(reflectedType);
		return fRef;
	}

	public DumpedClassObjectReference(PendingDumpTask task, ObjectRegistry registry) {
		super(task, registry);
		ClassObjectReference cor = (ClassObjectReference)(task.getJDIObject());

		try {
			reflectedType = DumpedReferenceType.getSpecificDeferredReference(registry, cor.reflectedType());
		} catch(Exception e) {
			reflectedType = registry.lookup(e);
		}
	}

	public void encode(BinaryEncoder encoder) throws IOException {
		super.encode(encoder);
		encoder.writeDeferredReference(reflectedType);
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		super.decode(decoder);
		reflectedType = decoder.readDeferredReference();
	}

	public byte getClassIdentifier() { return 10; }

	/**
	 * checkRuntimeException raises any stored exception before the cast. Otherwise the deferred
	 * reference is resolved to the ReferenceType, or null is returned if nothing was stored.
	 */
	public ReferenceType reflectedType() {
		checkRuntimeException(reflectedType);
		return (reflectedType==null ? null : (ReferenceType)(reflectedType.getReference()));
	}
}
