package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.PrimitiveType;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;
import com.sun.jdi.VoidType;

import java.io.IOException;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

/**
 * Mirror of a JDI Type that keeps only its name and signature.
 */
public class DumpedType extends DumpedMirror implements Type {

    public static final int COMPLEXITY = 0;

    private String signature;
    private String name;

    /**
     * Returns the value to use as the hashKey when accessing a hash map.
     *
     * @param registry the <code>ObjectRegistry</code> used to store the mirrored object.
     * @param value the Type to be hashed.
     * @return a hash value for a specified Type.
     */
    public static HashKey hash(ObjectRegistry registry, Type value) {
        // Dispatches on the concrete kind. Any other Type prints a message to stderr and gets the
        // shared fallback key, so all such values share one key.
        if (value instanceof ReferenceType) {
            return DumpedReferenceType.hash(registry, (ReferenceType) value);
        }
        if (value instanceof PrimitiveType) {
            return DumpedPrimitiveType.hash(registry, (PrimitiveType) value);
        }
        if (value instanceof VoidType) {
            return DumpedVoidType.hash(registry, (VoidType) value);
        }
        System.err.println("Unable to determine hash for DumpedMirror?!?!?!");
        return HashKey.EMPTY_HASHKEY;
    }

    /**
     * Returns a <code>DeferredReference</code> with the optimal depth and hashKey for the given reference.
     *
     * @param registry the <code>ObjectRegistry</code> used to store the mirrored object.
     * @param value the value to be mirrored.
     * @return a <code>DeferredReference</code> with the optimal depth and hashKey for the given Type, or <code>null</code>.
     */
    public static DeferredReference getSpecificDeferredReference(ObjectRegistry registry, Type value) {
        // A null value gives null. So does a Type that is none of the three kinds, since no branch
        // assigns.
        DeferredReference theReference = null;
        if (value != null) {
            if (value instanceof ReferenceType) {
                theReference = DumpedReferenceType.getSpecificDeferredReference(registry, (ReferenceType) value);
            } else if (value instanceof PrimitiveType) {
                theReference = DumpedPrimitiveType.getSpecificDeferredReference(registry, (PrimitiveType) value);
            } else if (value instanceof VoidType) {
                // Void types are looked up here directly with depth 0.
                theReference = registry.lookup(DumpedVoidType.class, value, DumpedVoidType.hash(registry, value), ObjectRegistry.DEPTH_SHALLOW);
            }
        } else {
            theReference = null;
        }
        return theReference;
    }

    /**
     * Creates a DumpedType using the data from the given <code>PendingDumpTask</code> and <code>ObjectRegistry</code>.
     *
     * @param task the <code>PendingDumpTask</code> used to create the object.
     * @param registry the <code>ObjectRegistry<code> used to track the mirrored objects and the their JDI equivalent.
     */
    public DumpedType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        Type type = (Type) task.getJDIObject();
        // Not guarded by try blocks. An exception from name() or signature() propagates out of the
        // constructor instead of being recorded.
        name = type.name();
        signature = type.signature();
    }

    /**
     * Creates an Uninitialized DumpedType.
     *
     */
    public DumpedType() {
    }

    /**
     * Encodes serializable data to the dump file.
     *
     * @throws IOException from the underlying OutputStream
     */
    public void encode(BinaryEncoder encoder) throws IOException {
        // Order must match decode: name first, then signature.
        super.encode(encoder);
        encoder.writeUTF(name);
        encoder.writeUTF(signature);
    }

    /**
     * Decodes serializable data from the dump file.
     *
     * @throws IOException from the underlying InputStream
     */
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        name = decoder.readUTF();
        signature = decoder.readUTF();
    }

    /**
     * Return an id representing this class type back to the decoder.
     *
     * @return id representing this class
     */
    public byte getClassIdentifier() {
        // The decoder uses this id to pick this class.
        return 40;
    }

    /**
     * Get a string containing the JNI signature for this type.
     *
     * @return string containing the JNI signature for this type.
     */
    public String signature() {
        return signature;
    }

    /**
     * Get the name of this type.
     *
     * @return name of this type as <code>String</code>.
     */
    public String name() {
        return name;
    }

}
