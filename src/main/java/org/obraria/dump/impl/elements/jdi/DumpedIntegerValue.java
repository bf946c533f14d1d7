/*
 * Stores an int value from a live VM so it can be written to a dump and read back as a JDI
 * IntegerValue. The constructor copies the value, encode and decode add one int after the
 * primitive-value fields, and the conversions cast that int.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.IntegerValue;

import java.io.IOException;

import org.obraria.dump.impl.HashRegistry;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedIntegerValue extends DumpedPrimitiveValue implements IntegerValue {
    
    public static final int COMPLEXITY = 0;
    private int value;
    
    public static HashKey hash(ObjectRegistry registry, IntegerValue aMirror) {
        // Keyed by the value alone, so equal values share a key.
        return new HashKey(HashRegistry.hash(aMirror.value()));
    }
    
    public DumpedIntegerValue(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        this.value = ((IntegerValue)task.getJDIObject()).value();
    }
    
    public DumpedIntegerValue() {
    }

    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeInt(value);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        value = decoder.readInt();
    }

    @Override
    public byte getClassIdentifier() {
        // Tag of this record kind, different from the tags of the other classes shown here.
        return 18;
    }
    
    /**
     * Comparing dumped values is not offered; compare the results of value() instead.
     */
    public int compareTo(IntegerValue o) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public int value() {
        return this.value;
    }
    
    public boolean booleanValue() {
        return (this.value != 0);
    }
    
    /**
     * Only the low 8 bits are kept, so 300 gives 44.
     */
    public byte byteValue() {
        return (byte)this.value;
    }
    
    /**
     * The low 16 bits are read as unsigned, so -1 becomes char 65535.
     */
    public char charValue() {
        return (char)this.value;
    }
    
    /**
     * Only the low 16 bits are kept, so 70000 gives 4464.
     */
    public short shortValue() {
        return (short)this.value;
    }
    
    public int intValue() {
        return value;
    }
    
    public long longValue() {
        return (long)this.value;
    }
    
    /**
     * The result is exact only up to 2^24, so 16777217 gives 16777216.0f.
     */
    public float floatValue() {
        return (float)this.value;
    }
    
    public double doubleValue() {
        return (double)this.value;
    }
    
}
