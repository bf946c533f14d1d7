package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VoidValue;

import java.io.IOException;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

/**
 * Mirror of a JDI Value that keeps only a reference to its type.
 */
public class DumpedValue extends DumpedMirror implements Value {

    public static final int COMPLEXITY = 0;

    private DeferredReference type;

    /**
     * Returns the value to use as the hashKey when accessing a hash map.
     *
     * @param registry the <code>ObjectRegistry</code> used to store the mirrored object.
     * @param value the Value to be hashed.
     * @return a hash value for a specified Value.
     */
    public static HashKey hash(ObjectRegistry registry, Value value) {
        // Dispatches on object, primitive or void values. Anything else prints to stderr and gets
        // the shared fallback key.
        if (value instanceof ObjectReference) {
            return DumpedObjectReference.hash(registry, (ObjectReference) value);
        }
        if (value instanceof PrimitiveValue) {
            return DumpedPrimitiveValue.hash(registry, (PrimitiveValue) value);
        }
        if (value instanceof VoidValue) {
            return DumpedVoidValue.hash(registry, (VoidValue) value);
        }
        System.err.println("Unable to determine hash for DumpedValue ?!?!?");
        return HashKey.EMPTY_HASHKEY;
    }

    /**
     * Returns a <code>DeferredReference</code> with the optimal depth and hashKey for the given reference.
     *
     * @param registry the <code>ObjectRegistry</code> used to store the mirrored object.
     * @param value the value to be mirrored.
     * @return a <code>DeferredReference</code> with the optimal depth and hashKey for the given Value, or <code>null</code>.
     */
    public static DeferredReference getSpecificDeferredReference(ObjectRegistry registry, Value value) {
        // A null value gives null. So does a value of none of the three kinds, since no branch
        // assigns.
        DeferredReference theReference = null;
        if (value != null) {
            if (value instanceof ObjectReference) {
                theReference = DumpedObjectReference.getSpecificDeferredReference(registry, (ObjectReference) value);
            } else if (value instanceof PrimitiveValue) {
                theReference = DumpedPrimitiveValue.getSpecificDeferredReference(registry, (PrimitiveValue) value);
            } else if (value instanceof VoidValue) {
                // Void values are looked up here directly with depth 0.
                theReference = registry.lookup(DumpedVoidValue.class, value, DumpedVoidValue.hash(registry, value), ObjectRegistry.DEPTH_SHALLOW);
            }
        }
        return theReference;
    }

    /**
     * Creates a DumpedValue using the data from the given <code>PendingDumpTask</code> and <code>ObjectRegistry</code>.
     *
     * @param task the <code>PendingDumpTask</code> used to create the object.
     * @param registry the <code>ObjectRegistry<code> used to track the mirrored objects and the their JDI equivalent.
     */
    public DumpedValue(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);

        try {
            // The type lookup and any failure share this one field. A caught exception replaces
            // the type reference.
            type = DumpedType.getSpecificDeferredReference(registry, ((Value) task.getJDIObject()).type());
        } catch (Exception e) {
            type = registry.lookup(e);
        }
    }

    /**
     * Returns the DeferredReferences contained by this object.
     *
     * @return a list of the DeferredReferences contained by this object.
     */
    public IntList getForwardReferences() {
        // The type reference is the only DeferredReference this class adds. Keep it listed here
        // and written in encode.
        IntList fRef = super.getForwardReferences();
        fRef.add(type);

        return fRef;
    }

    /**
     * Creates an Uninitialized DumpedValue.
     *
     */
    public DumpedValue() {
    }

    /**
     * Encodes serializable data to the dump file.
     *
     * @throws IOException from the underlying OutputStream
     */
    public void encode(BinaryEncoder encoder) throws IOException {
        // Order must match decode.
        super.encode(encoder);
        encoder.writeDeferredReference(type);
    }

    /**
     * Decodes serializable data from the dump file.
     *
     * @throws IOException from the underlying InputStream
     */
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        type = decoder.readDeferredReference();
    }

    /**
     * Return an id representing this class type back to the decoder.
     *
     * @return id representing this class
     */
    public byte getClassIdentifier() {
        // The decoder uses this id to pick this class.
        return 42;
    }

    /**
     * Gets the type of this value. This may be one of the primitive types (e.g., <code>int</code>) or any reference type.
     *
     * @return the Type of this Value at the time the dump file was created.
     */
    public Type type() {
        // Returns null when no type reference was stored.
        return (type != null) ? (Type) type.getReference() : null;
    }

}
