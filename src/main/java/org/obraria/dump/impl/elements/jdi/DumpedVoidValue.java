package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.VoidValue;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedVoidValue extends DumpedValue implements VoidValue {

    /**
     * Declared as short here, while the void type declares its complexity as an int.
     */
    public static final short COMPLEXITY = 0;

    public static HashKey hash(ObjectRegistry registry,
            VoidValue aMirror) {
        // Every void value shares this one empty key.
        return HashKey.EMPTY_HASHKEY;
    }
	
	public DumpedVoidValue(PendingDumpTask task, ObjectRegistry registry) {
		super(task, registry);
	}
	
	public DumpedVoidValue(){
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
		return 45;
	}	

}
