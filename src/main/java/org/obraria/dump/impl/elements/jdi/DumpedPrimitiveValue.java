/*
 * Abstract base for dumped JDI primitive values. It declares eight conversion accessors that each
 * concrete value class must provide. Static methods send a JDI PrimitiveValue to the matching
 * Dumped*Value class by instanceof tests, either to compute its hash key or to get a deferred
 * reference from the ObjectRegistry at shallow depth. The class adds no fields: construction,
 * encode and decode hand off to DumpedValue, and it reports class identifier 30 unless a subclass
 * overrides it.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ShortValue;

import java.io.IOException;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public abstract class DumpedPrimitiveValue extends DumpedValue implements PrimitiveValue
{
    public static final int COMPLEXITY = 0; // Class complexity

    /**
     * Subclasses must implement all eight conversions, so a dumped value can be read as any
     * primitive type, just as the PrimitiveValue interface requires.
     */
    public abstract boolean booleanValue();
    public abstract byte byteValue();
    public abstract char charValue();
    public abstract short shortValue();
    public abstract int intValue();
    public abstract long longValue();
    public abstract float floatValue();
    public abstract double doubleValue();

    /**
     * Hands the value to the hash method of the Dumped class for its kind, chosen by the first
     * instanceof test that matches; for example, an IntegerValue goes to DumpedIntegerValue.hash.
     */
    public static HashKey hash( ObjectRegistry theRegistry, PrimitiveValue aValue )
    {
        if ( aValue instanceof BooleanValue )
            return DumpedBooleanValue.hash( theRegistry, (BooleanValue) aValue );
        else if ( aValue instanceof ByteValue )
            return DumpedByteValue.hash( theRegistry, (ByteValue) aValue );
        else if ( aValue instanceof CharValue )
            return DumpedCharValue.hash( theRegistry, (CharValue) aValue );
        else if ( aValue instanceof DoubleValue )
            return DumpedDoubleValue.hash( theRegistry, (DoubleValue) aValue );
        else if ( aValue instanceof FloatValue )
            return DumpedFloatValue.hash( theRegistry, (FloatValue) aValue );
        else if ( aValue instanceof IntegerValue )
            return DumpedIntegerValue.hash( theRegistry, (IntegerValue) aValue );
        else if ( aValue instanceof LongValue )
            return DumpedLongValue.hash( theRegistry, (LongValue) aValue );
        else if ( aValue instanceof ShortValue )
            return DumpedShortValue.hash( theRegistry, (ShortValue) aValue );
        else
        {
            // When no kind matches, it prints a warning to standard error and returns the empty
            // key instead of throwing.
            System.err.println( "Unable to determine key for DumpedPrimitiveValue?!?!" );
            return HashKey.EMPTY_HASHKEY;
        }
    }


    public static DeferredReference getSpecificDeferredReference( ObjectRegistry theRegistry, PrimitiveValue aValue )
    {
        // A null value gives a null reference, and the registry is never consulted.
        if ( aValue == null )
            return null;
        else
        {
            Class theClass = null;
            HashKey theHash = null;
            // All primitive values are looked up at shallow depth, whatever their kind.
            int theDepth = ObjectRegistry.DEPTH_SHALLOW;

            // Each branch sets the Dumped class and its hash together, so the pair passed to
            // lookup always refers to the same kind.
            if ( aValue instanceof BooleanValue )
            {
                theClass = DumpedBooleanValue.class;
                theHash = DumpedBooleanValue.hash( theRegistry, (BooleanValue) aValue );
            }
            else if ( aValue instanceof ByteValue )
            {
                theClass = DumpedByteValue.class;
                theHash = DumpedByteValue.hash( theRegistry, (ByteValue) aValue );
            }
            else if ( aValue instanceof CharValue )
            {
                theClass = DumpedCharValue.class;
                theHash = DumpedCharValue.hash( theRegistry, (CharValue) aValue );
            }
            else if ( aValue instanceof DoubleValue )
            {
                theClass = DumpedDoubleValue.class;
                theHash = DumpedDoubleValue.hash( theRegistry, (DoubleValue) aValue );
            }
            else if ( aValue instanceof FloatValue )
            {
                theClass = DumpedFloatValue.class;
                theHash = DumpedFloatValue.hash( theRegistry, (FloatValue) aValue );
            }
            else if ( aValue instanceof IntegerValue )
            {
                theClass = DumpedIntegerValue.class;
                theHash = DumpedIntegerValue.hash( theRegistry, (IntegerValue) aValue );
            }
            else if ( aValue instanceof LongValue )
            {
                theClass = DumpedLongValue.class;
                theHash = DumpedLongValue.hash( theRegistry, (LongValue) aValue );
            }
            else if ( aValue instanceof ShortValue )
            {
                theClass = DumpedShortValue.class;
                theHash = DumpedShortValue.hash( theRegistry, (ShortValue) aValue );
            }

            // The mirror itself goes to lookup with the class and hash; if no branch matched, both
            // of those are still null.
            return theRegistry.lookup( theClass, aValue, theHash, theDepth );
        }
    } // getSpecificDeferredReference

    /**
     * The class is abstract, so this constructor only runs from subclass constructors, which pass
     * the pending task and registry on to DumpedValue.
     */
    public DumpedPrimitiveValue( PendingDumpTask pending, ObjectRegistry theRegistry )
    {
        super( pending, theRegistry );
    }

    /**
     * Builds an instance that is not taken from any JDI mirror, leaving it to decode to supply its
     * state.
     */
    public DumpedPrimitiveValue()
    {
        super();
    }

    public void encode( BinaryEncoder anEncoder ) throws IOException
    {
        super.encode( anEncoder );
    }

    public void decode( BinaryDecoder aDecoder ) throws IOException
    {
        super.decode( aDecoder );
    }

    public byte getClassIdentifier()
    {
        // 30 tags this class in the encoded stream unless a concrete value subclass overrides it.
        return 30;
    }

} // End of class DumpedPrimitiveValue
