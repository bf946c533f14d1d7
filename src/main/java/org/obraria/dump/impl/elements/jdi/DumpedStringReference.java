/*
 * Holds a serializable snapshot of one JDI string mirror. The capturing constructor copies the
 * string's text or, if that fails, records the registry's reference to the exception, and value()
 * answers from that copy.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.StringReference;

import java.io.IOException;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedStringReference extends DumpedObjectReference implements StringReference {
	public static final int COMPLEXITY = 0;
	
	protected String value;
	protected DeferredReference valueException;
	
	public static HashKey hash(ObjectRegistry registry, StringReference aMirror) {
		// Delegates to the object-reference key, so strings are keyed by the same scheme as other
		// objects.
		return DumpedObjectReference.hash(registry, aMirror);
	}
	
	public DumpedStringReference() {
		//Serialization constructor
	}
	
	public IntList getForwardReferences() {
		IntList fRef = super.getForwardReferences();
		// Only the failure is added as a forward reference; the text itself is written inline by
		// encode.
		fRef.add(valueException);
		
		return fRef;
	}
	
	public DumpedStringReference(PendingDumpTask task, ObjectRegistry registry) {
		super(task, registry);
		StringReference sr = (StringReference)(task.getJDIObject());
		
		try {
			// On failure value stays null and the cause is kept in valueException, which value()
			// rethrows.
			value = sr.value();
		} catch(Exception e) {
			value = null;
			valueException = registry.lookup(e);
		}
	}

	/**
	 * The text is written before the failure reference, which is the order decode reads them in.
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		super.encode(encoder);
		
		encoder.writeUTF(value);
		encoder.writeDeferredReference(valueException);
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		super.decode(decoder);
		
		value = decoder.readUTF();
		valueException = decoder.readDeferredReference();
	}
	
	public byte getClassIdentifier() { return 37; }

	
	public String value() {
		// A stored failure goes through checkRuntimeException before the text is returned; after a
		// capture failure the text is null.
		checkRuntimeException(valueException);
		return value;
	}
}
