/*
 * Snapshots a JDI field mirror: the declared type name as a string, and the field's type as a
 * deferred reference or as a reference to the exception thrown while looking it up. After decode,
 * the Field methods answer from these values and from the modifiers held by the type-component
 * base.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.Type;

import java.io.IOException;
import java.lang.reflect.Modifier;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedField extends DumpedTypeComponent implements Field {
    
    public static final int COMPLEXITY = 0;
    /**
     * Kept apart from the type reference, so typeName() still answers when resolving the type
     * itself failed.
     */
    private String typeName;
    private DeferredReference type;
    
    public static HashKey hash(ObjectRegistry registry, Field aMirror) {
        DeferredReference dr = DumpedReferenceType.getSpecificDeferredReference(registry, aMirror.declaringType());
        HashKey key = new HashKey(dr.gid);
        key.add(aMirror.name());
        key.add(aMirror.signature());
        return key;
    }
    
    public DumpedField() {
    }

    @Override
    public IntList getForwardReferences() {
        IntList fRef = super.getForwardReferences();
        fRef.add(type);
        return fRef;
    }
    
    public DumpedField(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        Field field = (Field)task.getJDIObject();
        this.typeName = field.typeName();
        try {
            // Any failure, such as ClassNotLoadedException for a type not yet loaded, is stored as
            // an exception reference in the same slot.
            this.type = DumpedType.getSpecificDeferredReference(registry, field.type());
        } catch(Exception e) {
            this.type = registry.lookup(e);
        }
    }

    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeUTF(typeName);
        encoder.writeDeferredReference(type);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        typeName = decoder.readUTF();
        type = decoder.readDeferredReference();
    }

    @Override
    public byte getClassIdentifier() {
        return 14;
    }

    /**
     * Only a stored ClassNotLoadedException is rethrown, as Field.type() declares. Other stored
     * exceptions become UnsupportedOperationException.
     */
    private void checkException(DeferredReference per) throws ClassNotLoadedException {
        if (per != null) {
            if (per instanceof DeferredExceptionReference) {
                Exception e = ((DeferredExceptionReference)per).getException();
                if (e instanceof ClassNotLoadedException) {
                    throw (ClassNotLoadedException)e;
                } else {
                    throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
                }
            }
        }
    }
    
    public int compareTo(Field o) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public String typeName() {
        return typeName;
    }
    
    public Type type() throws ClassNotLoadedException {
        checkException(type);
        return type != null ? (Type)type.getReference() : null;
    }
    
    /**
     * modifiers and modifiersException come from the base class, and a recorded failure is checked
     * before the bits are read.
     */
    public boolean isTransient() {
        checkRuntimeException(modifiersException);
        return Modifier.isTransient(modifiers);
    }
    
    public boolean isVolatile() {
        checkRuntimeException(modifiersException);
        return Modifier.isVolatile(modifiers);
    }
    
    public boolean isEnumConstant() {
        // The JVM marks enum constants with the access flag 0x4000.
        checkRuntimeException(modifiersException);
        // Example: modifiers 0x4019 masked with 0x4000 gives 0x4000, so the result is true; a
        // plain static final field, 0x0018, gives false.
        return (modifiers & 0x4000) != 0;
    }
}
