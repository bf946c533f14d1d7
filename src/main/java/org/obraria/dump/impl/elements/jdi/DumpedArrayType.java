/*
 * Captures an array type mirror and answers the JDI ArrayType queries from the dump. The
 * constructor reads the component type name and the component type in two separate attempts, so a
 * failure in one still keeps the other. encode and decode write these after the reference-type
 * fields, in the same order. The component type field doubles as the place where its exception is
 * kept, and componentType() tells the two apart before returning the type.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Type;

import java.io.IOException;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

/**
 * Snapshot of a JDI ArrayType: the reference type data plus the component type's name and type.
 * The component type holds the exception reference when it was not loaded at dump time.
 */
public class DumpedArrayType extends DumpedReferenceType implements ArrayType {
    
    public static final int COMPLEXITY = 0;
    protected String componentTypeName;
    protected DeferredReference componentTypeNameException;
    protected DeferredReference componentType;
    
    public static HashKey hash(ObjectRegistry registry, ArrayType aMirror) {
        return DumpedReferenceType.hash(registry, aMirror);
    }
    
    public DumpedArrayType() {
    }

    @Override
    public IntList getForwardReferences() {
        IntList fRef = super.getForwardReferences();
        fRef.add(componentTypeNameException);
        fRef.add(componentType);
        return fRef;
    }
    
    public DumpedArrayType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        ArrayType at = (ArrayType)task.getJDIObject();
        try {
            componentTypeName = at.componentTypeName();
        } catch(Exception e) {
            componentTypeNameException = registry.lookup(e);
        }
        try {
            componentType = DumpedType.getSpecificDeferredReference(registry, at.componentType());
        } catch(Exception e) {
            // Because the exception is stored in componentType itself, componentType() must check
            // for an exception reference before casting its target to Type.
            componentType = registry.lookup(e);
        }
    }
    
    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeUTF(componentTypeName);
        encoder.writeDeferredReference(componentTypeNameException);
        encoder.writeDeferredReference(componentType);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        componentTypeName = decoder.readUTF();
        componentTypeNameException = decoder.readDeferredReference();
        componentType = decoder.readDeferredReference();
    }

    public byte getClassIdentifier() {
        return 2;
    }

    /**
     * A dump is a fixed snapshot, so no array can be created in it.
     */
    public ArrayReference newInstance(int length) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * For example, an int[][] has signature "[[I", which gives "[I", and a String[] gives
     * "Ljava/lang/String;". The result comes from the reference type's signature, not from
     * componentTypeName.
     */
    public String componentSignature() {
        // An array's signature is '[' followed by its component's signature.
        return signature().substring(1);
    }

    /**
     * If reading the name failed at dump time, the recorded exception is raised here instead of
     * returning the missing name.
     */
    public String componentTypeName() {
        checkRuntimeException(componentTypeNameException);
        return componentTypeName;
    }

    public Type componentType() throws ClassNotLoadedException {
        // A recorded ClassNotLoadedException is rethrown as itself; any other recorded exception
        // is raised by checkRuntimeException.
        if (componentType instanceof DeferredExceptionReference
                && ((DeferredExceptionReference)componentType).getException() instanceof ClassNotLoadedException) {
            throw (ClassNotLoadedException)((DeferredExceptionReference)componentType).getException();
        }
        checkRuntimeException(componentType);
        // If neither a type nor an exception reference was recorded, null is returned.
        return componentType != null ? (Type)componentType.getReference() : null;
    }
}
