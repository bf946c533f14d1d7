/*
 * Records a JDI float primitive type with no per-instance data, so serialization is handled wholly
 * by the primitive-type base and only the tag differs.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.FloatType;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedFloatType extends DumpedPrimitiveType implements FloatType {
    
    public static final int COMPLEXITY = 0;
    
    /**
     * All float type mirrors map to one shared key, since no field separates one from another.
     */
    public static HashKey hash(ObjectRegistry registry, FloatType aMirror) {
        return HashKey.EMPTY_HASHKEY;
    }
    
    public DumpedFloatType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
    }
    
    public DumpedFloatType() {
    }

    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
    }

    @Override
    public byte getClassIdentifier() {
        return 15;
    }
}
