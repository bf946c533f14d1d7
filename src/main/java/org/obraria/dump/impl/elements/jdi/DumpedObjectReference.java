/*
 * Captures an ObjectReference from a live VM and answers ObjectReference calls from that capture
 * after the dump is decoded. The constructor reads the live object once: its type, identity and
 * collected state, and, unless the type reference is minimal, its monitor state and every instance
 * field value, each as a deferred reference. A JDI call that fails stores the exception as a
 * deferred reference in place of the value. Accessors later resolve these references lazily, and
 * checkException rethrows a stored IncompatibleThreadStateException. Two static maps, shared by
 * all instances until resetOccurrenceData, record which dumped objects belong to each reference
 * type.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedObjectReference extends DumpedValue implements ObjectReference {
    public static final int COMPLEXITY= 0;

    /**
     * occurrenceRegistry maps a ReferenceType to an IntList whose first entry is the type's gid
     * and whose later entries are the gids of the objects of that type. Example: an object with
     * gid 7 of a type with gid 3 creates [3, 7]; a second one with gid 9 makes it [3, 7, 9].
     * refTypeRegistry maps that type gid to the type name.
     */
    private static Map occurrenceRegistry = new HashMap(128);
    private static Map refTypeRegistry = new HashMap(128);

    private String objRefTypeName = null;

    /**
     * Returns one array per registered type, in HashMap iteration order, each starting with the
     * type gid.
     */
    public static int[][] getOccuranceData() {
        int[][] occurrenceData = new int[occurrenceRegistry.keySet().size()][];

        Iterator iterator = occurrenceRegistry.values().iterator();

        int next = 0;
        while(iterator.hasNext()) {
            occurrenceData[next++] = ((IntList)iterator.next()).toArray();
        }
        return occurrenceData;
    }

    public static Map getRefTypeRegistry() {
        return refTypeRegistry;
    }

    /**
     * Both maps are static and grow with every constructed instance, so entries from one dump stay
     * until this is called.
     */
    public static void resetOccurrenceData() {
        occurrenceRegistry.clear();
        refTypeRegistry.clear();
    }

    /**
     * Keyed on uniqueID alone, so mirrors of the same object share a key. A null mirror, such as
     * the owner of an unowned monitor, gets the empty key; the registry never stores it.
     */
    public static HashKey hash(ObjectRegistry registry, ObjectReference aMirror) {
	return aMirror == null ? HashKey.EMPTY_HASHKEY : new HashKey(aMirror.uniqueID());
    }

    /**
     * Null gives null. Objects matching none of the listed interfaces use this class. The lookup
     * depth is 0.
     */
    public static DeferredReference getSpecificDeferredReference(ObjectRegistry registry, ObjectReference aValue) {
	if (aValue != null) {
	    Class theClass = null;
            HashKey theHash = null;
            int theDepth = ObjectRegistry.DEPTH_SHALLOW;

	    // Chooses the dumped class from the value's JDI subinterface; strings use
	    // DumpedMinimalStringReference, and each class supplies its own hash.
	    if (aValue instanceof ArrayReference) {
		theClass = DumpedArrayReference.class;
		theHash =  DumpedArrayReference.hash(registry, aValue);
		
	    } else if (aValue instanceof ClassLoaderReference) {
		theClass = DumpedClassLoaderReference.class;
		theHash =  DumpedClassLoaderReference.hash(registry, aValue);

	    } else if (aValue instanceof ClassObjectReference) {
		theClass = DumpedClassObjectReference.class;
		theHash =  DumpedClassObjectReference.hash(registry, aValue);

	    } else if (aValue instanceof StringReference) {
		theClass = DumpedMinimalStringReference.class;
		theHash =  DumpedMinimalStringReference.hash(registry, aValue);

	    } else if (aValue instanceof ThreadGroupReference) {
		theClass = DumpedThreadGroupReference.class;
		theHash =  DumpedThreadGroupReference.hash(registry, aValue);

	    } else if (aValue instanceof ThreadReference) {
		theClass = DumpedThreadReference.class;
		theHash =  DumpedThreadReference.hash(registry, aValue);

	    } else {
		theClass = DumpedObjectReference.class;
		theHash =  DumpedObjectReference.hash(registry, aValue);
	    }

            return registry.lookup(theClass, aValue, theHash, theDepth);
	}
	return null;
    }


    /**
     *
     * ReferenceType referenceType();
     */
    private DeferredReference referenceType;

    /**
     *
     * boolean isCollected();
     */
    private boolean isCollected;
    
    /**
     *
     * long uniqueID();
     */
    private long uniqueId;

    /**
     * Holds one instance field as captured: deferred references to the Field and its value, plus
     * the field name. The transient resolved copies are filled by resolveFields after load and are
     * never encoded.
     */
    class DeferredField {
        transient Field resolvedField;
        transient Value resolvedValue;
        DeferredReference field;
        DeferredReference value;
        String name;

        DeferredField(DeferredReference field, String name) {
            this.field = field;
            this.name = name;
        }

        DeferredField(DeferredReference field, DeferredReference value, String name) {
            this.field = field;
            this.value = value;
            this.name = name;
        }

        /**
         * Two entries are equal when their names match, whatever their Field or value.
         */
        public boolean equals(Object obj) {
            return this.name.equals(((DeferredField)obj).name);
        }
    }

    /**
     *
     * List waitingThreads() throws IncompatibleThreadStateException;
     */
    private DeferredReference[] waitingThreads;
    /**
     * Set when waitingThreads() failed on the live VM; waitingThreads then stays null.
     */
    private DeferredReference waitingThreadsException;
    /**
     * Built once on first access; for a minimal type the constructor sets it to the empty list
     * instead.
     */
    private transient List resolvedWaitingThreads;

    /**
     *
     * ThreadReference owningThread() throws IncompatibleThreadStateException;
     */
    private DeferredReference owningThread;

    /**
     *
     * int entryCount() throws IncompatibleThreadStateException;
     */
    private int entryCount;
    /**
     * Set when entryCount() failed on the live VM; entryCount then keeps 0.
     */
    private DeferredReference entryCountException;

    /**
     *
     * Value getValue(Field field);
     */
    private DeferredField[] fields;
    /**
     * Built by resolveFields; for a minimal type the constructor sets it to the empty map.
     */
    private transient Map resolvedFields;
    /**
     * Set when listing the fields failed as a whole; fields is then null.
     */
    private DeferredReference fieldsException;

    public IntList getForwardReferences() {
	// Adds the type, monitor and exception references, then the Field and value reference of each
	// field in array order; the field pairs are skipped when fields is null.
	IntList fRef = super.getForwardReferences();
	fRef.add(referenceType);
	fRef.add(waitingThreads);
	fRef.add(waitingThreadsException); 
	fRef.add(owningThread); 
	fRef.add(entryCountException);
        if (fields != null) {
            for(int i=0; i<fields.length; i++) {
                fRef.add(fields[i].field);
                fRef.add(fields[i].value);
            }
        }
	fRef.add(fieldsException);
	return fRef;
    }

    /**
     * The write order here is the record format, and decode reads in exactly this order. A null
     * fields array is written as count 0.
     */
    public void encode(BinaryEncoder encoder) throws IOException {
	super.encode(encoder);
        encoder.writeDeferredReference(referenceType);
        encoder.writeBoolean(isCollected);
        encoder.writeLong(uniqueId);
        encoder.writeDeferredReferenceArray(waitingThreads);
        encoder.writeDeferredReference(waitingThreadsException);
        encoder.writeDeferredReference(owningThread);
        encoder.writeInt(entryCount);
        encoder.writeDeferredReference(entryCountException);
        if (fields != null) {
            encoder.writeInt(fields.length);
            for(int i=0; i<fields.length; i++) {
                encoder.writeDeferredReference(fields[i].field);
                encoder.writeDeferredReference(fields[i].value);
                encoder.writeUTF(fields[i].name);
            }
        } else {
            encoder.writeInt(0);
        }
        encoder.writeDeferredReference(fieldsException);
    }

    public void decode(BinaryDecoder encoder) throws IOException
    {
	super.decode(encoder);	
        referenceType = encoder.readDeferredReference();
        isCollected = encoder.readBoolean();
        uniqueId = encoder.readLong();
        waitingThreads = encoder.readDeferredReferenceArray();
        waitingThreadsException = encoder.readDeferredReference();
        owningThread = encoder.readDeferredReference();
        entryCount = encoder.readInt();
        entryCountException = encoder.readDeferredReference();
        int fieldsLength = encoder.readInt();
        // encode never writes a negative count, so decode always builds an array, which is empty
        // when the capture had no fields or failed; fieldsException still carries the failure.
        if (fieldsLength >= 0 ) {
            fields = new DeferredField[fieldsLength];
            for(int i=0; i<fieldsLength; i++) {
                DeferredReference field = encoder.readDeferredReference();
                DeferredReference value = encoder.readDeferredReference();
                String name = encoder.readUTF();
                fields[i] = new DeferredField(field, value, name);
            }
        } else {
            fields = null;
        }
        fieldsException = encoder.readDeferredReference();
    }

    public byte getClassIdentifier() {
	return 27;
    }

    public DumpedObjectReference() {
    }

    public DumpedObjectReference(PendingDumpTask theTask, ObjectRegistry registry) {
	super(theTask, registry);

	// The task carries the live JDI object this record is built from.
	ObjectReference dObjectReference = (ObjectReference)theTask.getJDIObject();

        objRefTypeName = dObjectReference.referenceType().name();

        // On failure the same slot holds the exception reference, so referenceType is never left
        // unset on this path.
        try {
            referenceType = DumpedReferenceType.getSpecificDeferredReference(registry, dObjectReference.referenceType());
        } catch (Exception e) {
            referenceType = registry.lookup(e);
        }

        ReferenceType rt = dObjectReference.referenceType();

        if (rt != null) {
            // The first object of a type also records the type's gid ahead of its own, giving the
            // occurrence list layout described above.
            IntList occurrenceList = (IntList)occurrenceRegistry.get(rt);
            if (occurrenceList == null) {
                occurrenceList = new IntList();
                occurrenceRegistry.put(rt, occurrenceList);
                occurrenceList.add(referenceType.gid);
                refTypeRegistry.put(new Integer(referenceType.gid), rt.name());
            }
            occurrenceList.add(theTask.gid);
        } else {
            System.out.println("Warning, unable to find ReferenceType?");
        }

        // If the object is already collected, uniqueId keeps 0 and isCollected is set here; the
        // next block overwrites isCollected when isCollected() itself succeeds.
        try {
            uniqueId = dObjectReference.uniqueID();
        } catch (ObjectCollectedException e) {
            isCollected = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            isCollected = dObjectReference.isCollected();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For a minimal type reference, the monitor state and field values are not captured.
        if (!referenceType.isMinimal()) {
            try {
                List theThreads = dObjectReference.waitingThreads();
                waitingThreads = new DeferredReference[theThreads.size()];

                Iterator iterator = theThreads.iterator();
                int i=0;
                while(iterator.hasNext()) {
                    ThreadReference tr = (ThreadReference)iterator.next();
                    // Each waiting thread is looked up at depth COMPLEXITY+1, that is 1, while
                    // fields below use DEPTH_SHALLOW.
                    DeferredReference deferredThreadReference = registry.lookup(DumpedThreadReference.class, tr, DumpedThreadReference.hash(registry, tr), COMPLEXITY+1);
                    waitingThreads[i++] = deferredThreadReference;
                }
            } catch (Exception e) {
                waitingThreadsException = registry.lookup(e);
            }

            try {
                ThreadReference tr = dObjectReference.owningThread();
                owningThread = registry.lookup(DumpedThreadReference.class, tr, DumpedThreadReference.hash(registry, tr), COMPLEXITY+1);
            } catch (Exception e) {
                owningThread = registry.lookup(e);
            }

            try {
                entryCount = dObjectReference.entryCount();
            } catch (Exception e) {
                entryCountException = registry.lookup(e);
            }

            // only instance fields are captured
            try {
                // allFields includes inherited fields; statics are filtered out next, so only
                // values held by this instance are stored.
                List allFields = dObjectReference.referenceType().classObject().reflectedType().allFields();
                Iterator iterator = allFields.iterator();
                List nonStatic = new ArrayList();

                while(iterator.hasNext()) {
                    Field aField = (Field)iterator.next();
                    if (!aField.isStatic()) {
                        nonStatic.add(aField);
                    }
                }

                fields = new DeferredField[nonStatic.size()];

                iterator = nonStatic.iterator();
                int i=0;
                while(iterator.hasNext()) {
                    Field aField = (Field)iterator.next();

                    DeferredReference dField = registry.lookup(DumpedField.class, aField, DumpedField.hash(registry, aField), ObjectRegistry.DEPTH_SHALLOW);
                    DeferredReference dValue = null;
                    // A failure reading one value is stored in that field's value slot and the
                    // loop continues with the remaining fields.
                    try {
                        dValue = DumpedValue.getSpecificDeferredReference(registry, dObjectReference.getValue(aField));
                    } catch (Exception e) {
                        dValue = registry.lookup(e);
                    }

                    fields[i++] = new DeferredField(dField, dValue, aField.name());
                }
            } catch (Exception e) {
                // A failure before or outside the per-value reads drops every captured field and
                // keeps only the exception.
                fields = null;
                fieldsException = registry.lookup(e);
            }
        } else {
            // These transient results make the accessors return empty collections for a minimal
            // object without touching the deferred data.
            resolvedWaitingThreads = Collections.EMPTY_LIST;
            resolvedFields = Collections.EMPTY_MAP;
        }
    }

    private final void checkException(DeferredReference per) throws IncompatibleThreadStateException {
	Exception e;

	// Only an exception reference throws: an IncompatibleThreadStateException is rethrown, and
	// anything else becomes UnsupportedOperationException. A null or ordinary reference passes,
	// which lets owningThread share one slot for the thread or the failure.
	if (per != null) {
	    if (per instanceof DeferredExceptionReference) {
		e = ((DeferredExceptionReference)per).getException();
		if (e instanceof IncompatibleThreadStateException) {
		    throw (IncompatibleThreadStateException)e;
                } else {
                    throw new UnsupportedOperationException("Unknown exception: "+e.getMessage());
                }
	    }
	}
    }

    private final void resolveWaitingThreads() {
	// Runs once and only when the capture succeeded; clearing the array makes later calls return
	// the list already built.
	if (waitingThreads != null && waitingThreadsException == null) {
	    resolvedWaitingThreads = new ArrayList(waitingThreads.length);
	    resolve(waitingThreads, resolvedWaitingThreads);
	    waitingThreads = null;
	}
    }

    /**
     * Runs once: fields is nulled afterwards and later calls reuse the map. Entries are keyed by
     * the resolved Field, so a field and the inherited one that it hides keep their own values.
     */
    private final void resolveFields() {
        if (fields != null && fieldsException == null) {
            resolvedFields = new HashMap();

            // hump through the array.
            for (int i=0; i < fields.length; i++) {
                DeferredField df = fields[i];
                df.resolvedField = (df.field != null ? (Field) df.field.getReference() : null);
                df.resolvedValue = (df.value != null ? (Value) df.value.getReference() : null);
                resolvedFields.put(df.resolvedField, df);
            }

            fields = null;
        }
    }

    public ReferenceType referenceType() {
	return (referenceType != null ? (ReferenceType)referenceType.getReference() : null);
    }

    public int referenceTypeGID() {
	return referenceType.gid;
    }

    public Value getValue(Field sig) {
        try {
            // The stored listing failure is rethrown first, then the map is built on first use.
            checkException(fieldsException);
            resolveFields();
            if (resolvedFields.containsKey(sig)) {
                return ((DeferredField)resolvedFields.get(sig)).resolvedValue;
            } else {
                // A field that was not captured, such as a static one, is read from the reference
                // type instead.
                return ((ReferenceType)referenceType.getReference()).getValue(sig);
            }
        } catch (Exception e) {
            // Any failure, including a rethrown stored exception, is printed and the call returns
            // null.
            e.printStackTrace();
        }
        return null;
    }

    public Map getValues(List fields) {
        try {
            checkException(fieldsException);
            Map theValues = new HashMap();

            Iterator iterator = fields.iterator();

            while(iterator.hasNext()) {
                Field field = (Field)iterator.next();
                // Each field goes through getValue, so a field that fails maps to null instead of
                // aborting the map.
                theValues.put(field, getValue(field));
            }

            return theValues;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
	// Writes and invocations need a live VM, so these calls always throw.
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    public Value invokeMethod(ThreadReference thread, Method method, List arguments, int options)
	throws InvalidTypeException,
	       ClassNotLoadedException,
	       IncompatibleThreadStateException,
	       InvocationException
    {
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * The object is not live, so there is no collection to switch; both calls do nothing.
     */
    public void disableCollection() {
    }

    public void enableCollection() {
    }

    public boolean isCollected() {
	return isCollected;
    }

    public long uniqueID() {
	return uniqueId;
    }

    public List waitingThreads() throws IncompatibleThreadStateException {
	// The stored exception is checked before resolving, so a failed capture throws rather than
	// returning null.
	checkException(waitingThreadsException);
	resolveWaitingThreads();
	return resolvedWaitingThreads;
    }

    public ThreadReference owningThread() throws IncompatibleThreadStateException {
	checkException(owningThread);
	// The slot holds either the captured thread or the exception; the exception case has already
	// thrown above.
	return owningThread != null ? (ThreadReference) owningThread.getReference() : null;
    }

    public int entryCount() throws IncompatibleThreadStateException {
	// Returns the count captured at dump time, which is 0 for a minimal type or after a failure.
	checkException(entryCountException);
	return entryCount;
    }

    public List referringObjects(long maxReferrers) {
	// Referrers were not captured, so this always throws.
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

}
