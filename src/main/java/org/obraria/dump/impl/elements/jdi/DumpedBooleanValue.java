/*
 * Stores a boolean value from a live VM so it can be written to a dump and read back through the
 * JDI BooleanValue interface. The constructor copies the value from the mirror, encode and decode
 * add it as one boolean after the primitive-value fields, and the accessors answer from that
 * field.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.BooleanValue;

import java.io.IOException;

import org.obraria.dump.impl.HashRegistry;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedBooleanValue extends DumpedPrimitiveValue implements BooleanValue {
    
    public static final int COMPLEXITY = 0;
    private boolean value;
    
    public static HashKey hash(ObjectRegistry registry, BooleanValue aMirror) {
        // true and false are the only two keys.
        return new HashKey(HashRegistry.hash(aMirror.value()));
    }
    
    /**
     * After construction only this copied field is used, never the mirror.
     */
    public DumpedBooleanValue(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        this.value = ((BooleanValue)task.getJDIObject()).value();
    }
    
    public DumpedBooleanValue() {
    }

    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeBoolean(value);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        value = decoder.readBoolean();
    }

    /**
     * Tag 4 sets this record kind apart; each class shown here returns a different tag.
     */
    @Override
    public byte getClassIdentifier() {
        return 4;
    }
    
    public boolean value() {
        return this.value;
    }
    
    public boolean booleanValue() {
        return value;
    }
    
    // The numeric conversions give 1 for true and 0 for false.
    public byte byteValue() {
        return (byte)(this.value ? 1 : 0);
    }
    
    public char charValue() {
        return (char)(this.value ? 1 : 0);
    }
    
    public short shortValue() {
        return (short)(this.value ? 1 : 0);
    }
    
    public int intValue() {
        return this.value ? 1 : 0;
    }
    
    public long longValue() {
        return this.value ? 1 : 0;
    }
    
    public float floatValue() {
        return this.value ? 1 : 0;
    }
    
    /**
     * For example, true gives 1.0 and false gives 0.0.
     */
    public double doubleValue() {
        return this.value ? 1 : 0;
    }
    
}
