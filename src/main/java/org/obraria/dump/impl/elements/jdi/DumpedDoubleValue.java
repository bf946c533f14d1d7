/*
 * Holds a captured JDI double as a plain double, written by encode and read by decode after the
 * base class data. It answers the Value conversion methods with ordinary Java casts.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.DoubleValue;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedDoubleValue extends DumpedPrimitiveValue implements DoubleValue {
    
    public static final int COMPLEXITY = 0;
    private double value;
    
    public static HashKey hash(ObjectRegistry registry, DoubleValue aMirror) {
        // Keys on the raw bit pattern, so all NaNs share one key while 0.0 and -0.0 get different
        // keys.
        return new HashKey(Double.doubleToLongBits(aMirror.value()));
    }
    
    public DumpedDoubleValue(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        this.value = ((DoubleValue)task.getJDIObject()).value();
    }
    
    public DumpedDoubleValue() {
    }

    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeDouble(value);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        value = decoder.readDouble();
    }

    @Override
    public byte getClassIdentifier() {
        return 13;
    }
    
    public int compareTo(DoubleValue o) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public double value() {
        return this.value;
    }
    
    /**
     * NaN is unequal to 0.0, so a NaN value reports true.
     */
    public boolean booleanValue() {
        return (this.value != 0.0);
    }
    
    /**
     * The double is first narrowed to int and then truncated to 8 bits, e.g. 300.7 becomes 300 and
     * then byte 44.
     */
    public byte byteValue() {
        return (byte)this.value;
    }
    
    public char charValue() {
        return (char)this.value;
    }
    
    public short shortValue() {
        return (short)this.value;
    }
    
    public int intValue() {
        // The cast rounds toward zero and clamps, so 1e10 gives Integer.MAX_VALUE and NaN gives 0.
        return (int)this.value;
    }
    
    public long longValue() {
        return (long)this.value;
    }
    
    public float floatValue() {
        return (float)this.value;
    }
    
    public double doubleValue() {
        return value;
    }
    
}
