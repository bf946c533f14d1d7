/*
 * Stores a byte value from a live VM so it can be written to a dump and read back as a JDI
 * ByteValue. The constructor copies the value, encode and decode add one byte after the
 * primitive-value fields, and the conversions cast that byte.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ByteValue;

import java.io.IOException;

import org.obraria.dump.impl.HashRegistry;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedByteValue extends DumpedPrimitiveValue implements ByteValue {
    
    public static final int COMPLEXITY = 0;
    private byte value;
    
    public static HashKey hash(ObjectRegistry registry, ByteValue aMirror) {
        // Keyed by the value alone, so equal values share a key.
        return new HashKey(HashRegistry.hash(aMirror.value()));
    }
    
    public DumpedByteValue(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        this.value = ((ByteValue)task.getJDIObject()).value();
    }
    
    public DumpedByteValue() {
    }

    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeByte(value);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        value = decoder.readByte();
    }

    @Override
    public byte getClassIdentifier() {
        return 6;
    }
    
    /**
     * Comparing dumped values is not offered; compare the results of value() instead.
     */
    public int compareTo(ByteValue o) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public byte value() {
        return this.value;
    }
    
    /**
     * Any nonzero byte is true, negative ones included.
     */
    public boolean booleanValue() {
        return (this.value != 0);
    }
    
    public byte byteValue() {
        return value;
    }
    
    /**
     * The byte is sign-extended before it is narrowed to char, so -1 gives char 65535, not 255.
     */
    public char charValue() {
        return (char)this.value;
    }
    
    public short shortValue() {
        return (short)this.value;
    }
    
    /**
     * The value is sign-extended, so byte -128 stays -128 rather than becoming 128.
     */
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
