/*
 * Carries one short from a JDI ShortValue of the dumped VM and answers as a ShortValue once the
 * dump is read back. When dumping, the task constructor copies the value from the task's JDI
 * object. encode writes the superclass part and then the short. decode reads both back in that
 * same order into an instance made by the no-argument constructor. hash keys a value by the number
 * alone, so equal shorts share a key.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ShortValue;

import java.io.IOException;

import org.obraria.dump.impl.HashRegistry;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedShortValue extends DumpedPrimitiveValue implements ShortValue {
    
    public static final int COMPLEXITY = 0;
    private short value;
    
    public static HashKey hash(ObjectRegistry registry, ShortValue aMirror) {
        // Keyed by the value alone, so equal values share a key.
        return new HashKey(HashRegistry.hash(aMirror.value()));
    }
    
    public DumpedShortValue(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        this.value = ((ShortValue)task.getJDIObject()).value();
    }
    
    /**
     * RawDumpReader creates elements by reflection through this constructor; value stays 0 until
     * decode fills it.
     */
    public DumpedShortValue() {
    }

    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeShort(value);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        value = decoder.readShort();
    }

    @Override
    public byte getClassIdentifier() {
        // The reader maps this identifier back to this class before decoding, so it must not be
        // shared with another element class.
        return 34;
    }
    
    public int compareTo(ShortValue o) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public short value() {
        return this.value;
    }
    
    public boolean booleanValue() {
        return (this.value != 0);
    }
    
    /**
     * The narrowing cast keeps the low 8 bits, so a value of 300 gives 44.
     */
    public byte byteValue() {
        return (byte)this.value;
    }
    
    /**
     * Negative values wrap around: -1 gives the char 65535.
     */
    public char charValue() {
        return (char)this.value;
    }
    
    public short shortValue() {
        return value;
    }
    
    public int intValue() {
        return (int)this.value;
    }
    
    public long longValue() {
        return (long)this.value;
    }
    
    public float floatValue() {
        return (float)this.value;
    }
    
    public double doubleValue() {
        return (double)this.value;
    }
    
}
