package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ByteType;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;

/**
 * The primitive byte type has no state of its own. Every instance hashes to the shared empty
 * key, and it encodes nothing beyond the superclass.
 */
public class DumpedByteType extends DumpedPrimitiveType implements ByteType {
    
    public static final int COMPLEXITY = 0;
    
    public static HashKey hash(ObjectRegistry registry, ByteType aMirror) {
        return HashKey.EMPTY_HASHKEY;
    }
    
    public DumpedByteType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
    }
    
    public DumpedByteType() {
    }

    @Override
    public byte getClassIdentifier() {
        return 5;
    }
    
}
