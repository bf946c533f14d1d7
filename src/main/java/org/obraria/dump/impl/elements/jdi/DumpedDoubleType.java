/*
 * Records a JDI double primitive type. It carries no data of its own, so encode and decode only
 * delegate to the primitive-type base, and the tag alone tells it apart.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.DoubleType;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedDoubleType extends DumpedPrimitiveType implements DoubleType {
    
    public static final int COMPLEXITY = 0;
    
    /**
     * Every double type mirror yields the same shared key, because nothing about one instance
     * distinguishes it from another.
     */
    public static HashKey hash(ObjectRegistry registry, DoubleType aMirror) {
        return HashKey.EMPTY_HASHKEY;
    }
    
    public DumpedDoubleType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
    }
    
    public DumpedDoubleType() {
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
        return 12;
    }
    
}
