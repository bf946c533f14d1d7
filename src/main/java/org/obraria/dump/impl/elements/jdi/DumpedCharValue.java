/*
 * Stores a char value from a live VM so it can be written to a dump and read back as a JDI
 * CharValue. The constructor copies the value, encode and decode add one char after the
 * primitive-value fields, and the conversions cast that char.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.CharValue;

import java.io.IOException;

import org.obraria.dump.impl.HashRegistry;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedCharValue extends DumpedPrimitiveValue implements CharValue {
    
    public static final int COMPLEXITY = 0;
    private char value;
    
    public static HashKey hash(ObjectRegistry registry, CharValue aMirror) {
        // Keyed by the value alone, so equal values share a key.
        return new HashKey(HashRegistry.hash(aMirror.value()));
    }
    
    public DumpedCharValue(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        this.value = ((CharValue)task.getJDIObject()).value();
    }
    
    public DumpedCharValue() {
    }

    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeChar(value);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        value = decoder.readChar();
    }

    @Override
    public byte getClassIdentifier() {
        return 8;
    }
    
    /**
     * Comparing dumped values is not offered; compare the results of value() instead.
     */
    public int compareTo(CharValue o) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public char value() {
        return this.value;
    }
    
    /**
     * Only char 0 is false.
     */
    public boolean booleanValue() {
        return (this.value != 0);
    }
    
    /**
     * Only the low 8 bits are kept, so char 321 (0x141) gives 65.
     */
    public byte byteValue() {
        return (byte)this.value;
    }
    
    public char charValue() {
        return value;
    }
    
    /**
     * Char 65535 becomes short -1, because the top bit turns into the sign.
     */
    public short shortValue() {
        return (short)this.value;
    }
    
    /**
     * The value is zero-extended, so char 65535 stays 65535 as an int.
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
