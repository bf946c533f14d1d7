package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.BooleanType;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;

/**
 * The primitive boolean type has no state of its own. Every instance hashes to the shared empty
 * key, and it encodes nothing beyond the superclass.
 */
public class DumpedBooleanType extends DumpedPrimitiveType implements BooleanType {
    
    public static final int COMPLEXITY = 0;
    
    public static HashKey hash(ObjectRegistry registry, BooleanType aMirror) {
        return HashKey.EMPTY_HASHKEY;
    }
    
    public DumpedBooleanType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
    }
    
    public DumpedBooleanType() {
    }

    @Override
    public byte getClassIdentifier() {
        return 3;
    }
    
}
