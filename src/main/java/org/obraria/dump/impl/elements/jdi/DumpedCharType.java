package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.CharType;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;

/**
 * The primitive char type has no state of its own. Every instance hashes to the shared empty
 * key, and it encodes nothing beyond the superclass.
 */
public class DumpedCharType extends DumpedPrimitiveType implements CharType {
    
    public static final int COMPLEXITY = 0;
    
    public static HashKey hash(ObjectRegistry registry, CharType aMirror) {
        return HashKey.EMPTY_HASHKEY;
    }
    
    public DumpedCharType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
    }
    
    public DumpedCharType() {
    }

    @Override
    public byte getClassIdentifier() {
        return 7;
    }
    
}
