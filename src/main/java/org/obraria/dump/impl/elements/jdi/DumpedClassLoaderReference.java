/*
 * Captures a class loader mirror and answers the JDI ClassLoaderReference queries from the dump.
 * The constructor reads the defined classes and the visible classes separately. Each goes into an
 * array of deferred type references or, on failure, an exception reference, so one list can
 * survive when the other fails. encode and decode carry both pairs after the object-reference
 * fields, and each getter turns its array into a cached list on its first call.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;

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
 * Snapshot of a class loader. The classes it defined and the classes visible to it are stored as
 * deferred references and resolved on first access.
 */
public class DumpedClassLoaderReference extends DumpedObjectReference implements ClassLoaderReference {
	public static final int COMPLEXITY = 0;

	private DeferredReference[] definedClasses;
	private DeferredReference definedClassesException;
	private transient List resolvedDefinedClasses;

	private DeferredReference[] visibleClasses;
	private DeferredReference visibleClassesException;
	private transient List resolvedVisibleClasses;

	public static HashKey hash(ObjectRegistry registry, ObjectReference aMirror) {
		return DumpedObjectReference.hash(registry, aMirror);
	}

	public DumpedClassLoaderReference() {
		//Serialization constructor
	}

	/**
	 * Lists both arrays and both exception references, so the gids of every listed type and of any
	 * exception record go with this object's own references.
	 */
	public IntList getForwardReferences() {
		IntList fRef = super.getForwardReferences();
		fRef.add(definedClasses);
		fRef.add(definedClassesException);
		fRef.add(visibleClasses);
		fRef.add(visibleClassesException);
		return fRef;
	}

	public DumpedClassLoaderReference(PendingDumpTask task, ObjectRegistry registry) {
		super(task, registry);
		ClassLoaderReference clr = (ClassLoaderReference)(task.getJDIObject());

		try {
			definedClasses = lookupTypes(registry, clr.definedClasses());
		} catch(Exception e) {
			definedClassesException = registry.lookup(e);
			definedClasses = null;
		}

		try {
			visibleClasses = lookupTypes(registry, clr.visibleClasses());
		} catch(Exception e) {
			visibleClassesException = registry.lookup(e);
			visibleClasses = null;
		}
	}

	/**
	 * Keeps the order of the JDI list; an empty list gives an empty array.
	 */
	private static DeferredReference[] lookupTypes(ObjectRegistry registry, List types) {
		DeferredReference[] references = new DeferredReference[types.size()];
		Iterator iterator = types.iterator();
		int i = 0;
		while(iterator.hasNext()) {
			references[i++] = DumpedReferenceType.getSpecificDeferredReference(registry, (ReferenceType)(iterator.next()));
		}
		return references;
	}

	/**
	 * The field order must match decode exactly.
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		super.encode(encoder);
		encoder.writeDeferredReferenceArray(definedClasses);
		encoder.writeDeferredReference(definedClassesException);
		encoder.writeDeferredReferenceArray(visibleClasses);
		encoder.writeDeferredReference(visibleClassesException);
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		super.decode(decoder);
		definedClasses = decoder.readDeferredReferenceArray();
		definedClassesException = decoder.readDeferredReference();
		visibleClasses = decoder.readDeferredReferenceArray();
		visibleClassesException = decoder.readDeferredReference();
	}

	public byte getClassIdentifier() { return 9; }

	/**
	 * Any recorded exception is raised first. On the first call the array is resolved and then set
	 * to null, so later calls go straight to the cached list. That list is transient and stays
	 * null after decode until this runs.
	 */
	public List definedClasses() {
		checkRuntimeException(definedClassesException);
		if(definedClasses != null) {
			resolvedDefinedClasses = new ArrayList(definedClasses.length);
			resolve(definedClasses, resolvedDefinedClasses);
			//release memory
			definedClasses = null;
		}
		return resolvedDefinedClasses;
	}

	/**
	 * Works the same way as definedClasses(), but on its own array, exception and cache, so
	 * calling one never resolves the other.
	 */
	public List visibleClasses() {
		checkRuntimeException(visibleClassesException);
		if(visibleClasses != null) {
			resolvedVisibleClasses = new ArrayList(visibleClasses.length);
			resolve(visibleClasses, resolvedVisibleClasses);
			//release memory
			visibleClasses = null;
		}
		return resolvedVisibleClasses;
	}
}
