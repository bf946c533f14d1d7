package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.VoidType;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedVoidType extends DumpedType implements VoidType {
	 
	/**
	 * The void type has no internal state, so there is nothing to hash.
	 */
	public static final int COMPLEXITY = 0;

    public static HashKey hash(ObjectRegistry registry,
            VoidType aMirror) {
        // Every void type gets the same empty key, because no field varies between instances.
        return HashKey.EMPTY_HASHKEY;
    }
	
	/**
	 * All captured state comes from the DumpedType constructor.
	 */
	public DumpedVoidType(PendingDumpTask task, ObjectRegistry registry) {
		super(task, registry);
	}
	
	public DumpedVoidType() {
	}
	
	/* (non-Javadoc)
	 * @see org.obraria.dump.impl.elements.Dumpable#encode(org.obraria.dump.impl.io.BinaryEncoder)
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		super.encode(encoder);
	}
	
	/* (non-Javadoc)
	 * @see org.obraria.dump.impl.elements.Dumpable#decode(org.obraria.dump.impl.io.BinaryDecoder)
	 */
	public void decode(BinaryDecoder encoder) throws IOException {
		super.decode(encoder);
	}
	
	/* (non-Javadoc)
	 * @see org.obraria.dump.impl.elements.Encodable#getClassIdentifier()
	 */
	public byte getClassIdentifier() {
		// Identifier byte that tags this class in the stream.
		return 44;
	}	
	
}
