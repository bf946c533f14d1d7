/*
 * Records a JDI int primitive type. It has no state beyond its base, so encode and decode only
 * delegate, and the tag marks the kind.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.IntegerType;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedIntegerType extends DumpedPrimitiveType implements IntegerType {
    
    public static final int COMPLEXITY = 0;
    
    /**
     * Each int type mirror gets the same shared key, because there is nothing per-instance to
     * hash.
     */
    public static HashKey hash(ObjectRegistry registry, IntegerType aMirror) {
        return HashKey.EMPTY_HASHKEY;
    }
    
    public DumpedIntegerType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
    }
    
    public DumpedIntegerType() {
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
        return 17;
    }
}
