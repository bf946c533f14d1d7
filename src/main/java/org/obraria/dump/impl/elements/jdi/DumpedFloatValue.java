/*
 * Holds a captured JDI float, written and read after the base class data, and answers the Value
 * conversions by casting that float.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.FloatValue;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedFloatValue extends DumpedPrimitiveValue implements FloatValue {
    
    public static final int COMPLEXITY = 0;
    private float value;
    
    public static HashKey hash(ObjectRegistry registry, FloatValue aMirror) {
        // Keys on the raw bit pattern, so every NaN maps to one key while 0.0f and -0.0f stay
        // apart.
        return new HashKey(Float.floatToIntBits(aMirror.value()));
    }
    
    public DumpedFloatValue(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        this.value = ((FloatValue)task.getJDIObject()).value();
    }
    
    public DumpedFloatValue() {
    }
    
    /**
     * Builds a value straight from a float without a dump task; the implicit base constructor is
     * the no-argument one.
     */
    public DumpedFloatValue(float value) {
        this.value = value;
    }
    
    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeFloat(value);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        value = decoder.readFloat();
    }

    @Override
    public byte getClassIdentifier() {
        return 16;
    }
    
    public int compareTo(FloatValue o) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public float value() {
        return this.value;
    }
    
    public boolean booleanValue() {
        return (this.value != 0.0F);
    }
    
    public byte byteValue() {
        // Narrowing goes through int first, e.g. -129.5f becomes -129 and then byte 127.
        return (byte)this.value;
    }
    
    public char charValue() {
        return (char)this.value;
    }
    
    public short shortValue() {
        return (short)this.value;
    }
    
    public int intValue() {
        return (int)this.value;
    }
    
    public long longValue() {
        return (long)this.value;
    }
    
    public float floatValue() {
        return value;
    }
    
    /**
     * Widening is exact, so 0.1f comes back as 0.10000000149011612 rather than 0.1.
     */
    public double doubleValue() {
        return this.value;
    }
    
}
