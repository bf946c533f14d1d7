package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.Field;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.TypeComponent;

import java.io.IOException;
import java.lang.reflect.Modifier;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

/**
 * Mirror of a Field or Method. Modifiers, name, signature and declaring type are captured with
 * their exceptions recorded separately.
 */
public class DumpedTypeComponent extends DumpedMirror implements TypeComponent {

    public static final int COMPLEXITY = 0;

    protected int modifiers;
    protected DeferredReference modifiersException;
    private boolean isSynthetic;
    private String name;
    private DeferredReference nameException;
    private String signature;
    private DeferredReference signatureException;
    private DeferredReference declaringType;

    /**
     * Returns the value to use as the hashKey when accessing a hash map.
     *
     * @param registry the <code>ObjectRegistry</code> used to store the mirrored object.
     * @param value the TypeComponent to be hashed.
     * @return a hash value for a specified TypeComponent.
     */
    public static HashKey hash(ObjectRegistry registry, TypeComponent value) {
        // Dispatches on Field or Method. Anything else prints to stderr and gets the shared
        // fallback key.
        if (value instanceof Field) {
            return DumpedField.hash(registry, (Field) value);
        }
        if (value instanceof Method) {
            return DumpedMethod.hash(registry, (Method) value);
        }
        System.err.println("Unable to determine hash for DumpedTypeComponent?!?!?");
        return HashKey.EMPTY_HASHKEY;
    }

    /**
     * Returns a DeferredReference with correct hashKey and proxy depth or null for a given Field or Method.
     *
     * @param registry the <code>ObjectRegistry</code> used to store the mirrored object.
     * @param value the <code>TypeComponent</code> we want to store out.
     * @return a <code>DeferredReference</code> of correct depth and hashKey
     */
    public static DeferredReference getSpecificDeferredReference(ObjectRegistry registry, TypeComponent value) {
        // A null component gives null rather than a registry lookup.
        if (value != null) {
            Class theClass = null;
            HashKey theHash = null;
            int theDepth = ObjectRegistry.DEPTH_SHALLOW;
            if (value instanceof Field) {
                theClass = DumpedField.class;
                theHash = DumpedField.hash(registry, (Field) value);
            } else if (value instanceof Method) {
                theClass = DumpedMethod.class;
                theHash = DumpedMethod.hash(registry, (Method) value);
            }
            return registry.lookup(theClass, value, theHash, theDepth);
        }
        return null;
    }

    /**
     * Creates an Uninitialized DumpedTypeComponent.
     *
     */
    public DumpedTypeComponent() {
    }

    /**
     * Returns the DeferredReferences contained by this object.
     *
     * @return a list of the DeferredReferences contained by this object.
     */
    public IntList getForwardReferences() {
        // Lists every DeferredReference field. Keep it in step with the fields encode writes.
        IntList fRef = super.getForwardReferences();
        fRef.add(modifiersException);
        fRef.add(nameException);
        fRef.add(signatureException);
        fRef.add(declaringType);

        return fRef;
    }

    /**
     * Creates a DumpedTypeComponent using the data from the given <code>PendingDumpTask</code> and <code>ObjectRegistry</code>.
     *
     * @param task the <code>PendingDumpTask</code> used to create the object.
     * @param registry the <code>ObjectRegistry<code> used to track the mirrored objects and the their JDI equivalent.
     */
    public DumpedTypeComponent(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        TypeComponent tc = (TypeComponent) task.getJDIObject();

        // Each query has its own try block, so one failing call does not lose the other values.
        try {
            modifiers = tc.modifiers();
        } catch (Exception e) {
            modifiersException = registry.lookup(e);
        }
        try {
            name = tc.name();
        } catch (Exception e) {
            nameException = registry.lookup(e);
        }
        try {
            signature = tc.signature();
        } catch (Exception e) {
            signatureException = registry.lookup(e);
        }
        try {
            // On failure this field holds the recorded exception instead of the type.
            // declaringType() checks it before casting.
            declaringType = DumpedReferenceType.getSpecificDeferredReference(registry, tc.declaringType());
        } catch (Exception e) {
            declaringType = registry.lookup(e);
        }
        try {
            isSynthetic = tc.isSynthetic();
        } catch (Exception e) {
            // A VM that cannot tell leaves it false; its canGetSyntheticAttribute() is dumped too.
        }
    }

    /**
     * Encodes serializable data to the dump file.
     *
     * @throws IOException from the underlying OutputStream
     */
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeInt(modifiers);
        encoder.writeDeferredReference(modifiersException);
        // isSynthetic sits between modifiersException and name in the stream. decode must read it
        // at the same point.
        encoder.writeBoolean(isSynthetic);
        encoder.writeUTF(name);
        encoder.writeDeferredReference(nameException);
        encoder.writeUTF(signature);
        encoder.writeDeferredReference(signatureException);
        encoder.writeDeferredReference(declaringType);
    }

    /**
     * Decodes serializable data from the dump file.
     *
     * @throws IOException from the underlying InputStream
     */
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        // Reads in exactly the order encode writes.
        modifiers = decoder.readInt();
        modifiersException = decoder.readDeferredReference();
        isSynthetic = decoder.readBoolean();
        name = decoder.readUTF();
        nameException = decoder.readDeferredReference();
        signature = decoder.readUTF();
        signatureException = decoder.readDeferredReference();
        declaringType = decoder.readDeferredReference();
    }

    /**
     * Return an id representing this class type back to the decoder.
     *
     * @return id representing this class
     */
    public byte getClassIdentifier() {
        // The decoder uses this id to pick this class.
        return 41;
    }

    /**
     * Determines if this type component is package private.
     *
     * @return <code>true</code> if this type component is package private; <code>false</code> otherwise.
     */
    public boolean isPackagePrivate() {
        checkRuntimeException(modifiersException);
        // Package private means none of the three access bits is set. For example, 0x0008 (static
        // only) gives true and 0x0009 (public static) gives false. The exception check above must
        // come first, because modifiers stays 0 after a failed capture and would otherwise read as
        // package private.
        return !Modifier.isPrivate(modifiers) && !Modifier.isProtected(modifiers) && !Modifier.isPublic(modifiers);
    }

    /**
     * Determines if this type component is private.
     *
     * @return <code>true</code> if this type component is private; <code>false</code> otherwise.
     */
    public boolean isPrivate() {
        checkRuntimeException(modifiersException);
        return Modifier.isPrivate(modifiers);
    }

    /**
     * Determines if this type component is protected.
     *
     * @return <code>true</code> if this type component is protected; <code>false</code> otherwise.
     */
    public boolean isProtected() {
        checkRuntimeException(modifiersException);
        return Modifier.isProtected(modifiers);
    }

    /**
     * Determines if this type component is public.
     *
     * @return <code>true</code> if this type component is public; <code>false</code> otherwise.
     */
    public boolean isPublic() {
        checkRuntimeException(modifiersException);
        return Modifier.isPublic(modifiers);
    }

    /**
     * Get the modifiers that can be applied to this type component.
     *
     * @return the integer representing the modifiers to this type component at the time the dump file was created.
     * @see com.sun.jdi
     */
    public int modifiers() {
        // The check comes first because a failed capture leaves modifiers at 0, which looks like a
        // valid value.
        checkRuntimeException(modifiersException);
        return modifiers;
    }

    /**
     * Get the name of this type component.
     *
     * @return a string containing the name of this type component at the time the dump file was created.
     */
    public String name() {
        checkRuntimeException(nameException);
        return name;
    }

    /**
     * Returns the JNI signature of this type component.
     *
     * @return a string containing the JNI signature for this type component at the time the dump file was created.
     * @see com.sun.jdi.TypeComponent#signature
     */
    public String signature() {
        checkRuntimeException(signatureException);
        return signature;
    }

    /**
     * The generic signature is not captured, so this is not supported for dumped data.
     */
    public String genericSignature() {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * Get the type which declares this type component.
     *
     * @return <code>ReferenceType</code> which declares this type component at the time the dump file was created.
     */
    public ReferenceType declaringType() {
        checkRuntimeException(declaringType);
        // Returns null only when no reference was stored. A recorded exception is raised by the
        // check above instead.
        return (declaringType != null) ? (ReferenceType) declaringType.getReference() : null;
    }

    /**
     * Determines if this type component is static.
     *
     * @return <code>true</code> if this type component is static; <code>false</code> otherwise.
     */
    public boolean isStatic() {
        checkRuntimeException(modifiersException);
        return Modifier.isStatic(modifiers);
    }

    /**
     * Determines if this type component is <i>final</i>.
     *
     * @return <code>true</code> if this type component is final; <code>false</code> otherwise.
     */
    public boolean isFinal() {
        checkRuntimeException(modifiersException);
        return Modifier.isFinal(modifiers);
    }

    /**
     * Significance depends whether this TypeComponent is a Method or a Field. See {@link com.sun.jdi.Method#isSynthetic} and {@link com.sun.jdi.Field#isSynthetic}.
     *
     * @return true if synthetic
     */
    public boolean isSynthetic() {
        // Has no recorded-exception field: false when the dumped VM could not tell.
        return isSynthetic;
    }

}
