/*
 * Sends a JDI PrimitiveType to the matching Dumped*Type subclass by testing it against eight
 * primitive kinds with instanceof. This dispatch serves two static entry points: one computes the
 * hash key, and the other asks the ObjectRegistry for a deferred reference at shallow depth.
 * Instances hold no state of their own, because the constructors, encode and decode only hand off
 * to DumpedType. getClassIdentifier reports 29 unless a subclass overrides it.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.BooleanType;
import com.sun.jdi.ByteType;
import com.sun.jdi.CharType;
import com.sun.jdi.DoubleType;
import com.sun.jdi.FloatType;
import com.sun.jdi.IntegerType;
import com.sun.jdi.LongType;
import com.sun.jdi.PrimitiveType;
import com.sun.jdi.ShortType;

import java.io.IOException;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedPrimitiveType extends DumpedType implements PrimitiveType
{
    public static final int COMPLEXITY = 0; // Class complexity

    /**
     * Hands the type to the hash method of its own Dumped class, chosen by the first instanceof
     * test that matches; for example, a ShortType goes to DumpedShortType.hash.
     */
    public static HashKey hash( ObjectRegistry theRegistry, PrimitiveType aType )
    {
        if ( aType instanceof BooleanType )
            return DumpedBooleanType.hash( theRegistry, (BooleanType) aType );
        else if ( aType instanceof ByteType )
            return DumpedByteType.hash( theRegistry, (ByteType) aType );
        else if ( aType instanceof CharType )
            return DumpedCharType.hash( theRegistry, (CharType) aType );
        else if ( aType instanceof DoubleType )
            return DumpedDoubleType.hash( theRegistry, (DoubleType) aType );
        else if ( aType instanceof FloatType )
            return DumpedFloatType.hash( theRegistry, (FloatType) aType );
        else if ( aType instanceof IntegerType )
            return DumpedIntegerType.hash( theRegistry, (IntegerType) aType );
        else if ( aType instanceof LongType )
            return DumpedLongType.hash( theRegistry, (LongType) aType );
        else if ( aType instanceof ShortType )
            return DumpedShortType.hash( theRegistry, (ShortType) aType );
        else
        {
            // When no kind matches, it prints a warning to standard error and returns the empty
            // key instead of throwing, so the caller carries on.
            System.err.println( "Unable to determine hash for DumpedType?!?!?" );
            return HashKey.EMPTY_HASHKEY;
        }
    }


    public static DeferredReference getSpecificDeferredReference( ObjectRegistry theRegistry, PrimitiveType aType )
    {
        // A null type gives a null reference without asking the registry.
        if ( aType == null )
            return null;
        else
        {
            Class theClass = null;
            HashKey theHash = null;
            // Every primitive type is looked up at shallow depth, whatever its kind.
            int theDepth = ObjectRegistry.DEPTH_SHALLOW;

            // Each branch records both the Dumped class and that class's hash, so the registry
            // receives a matching pair.
            if ( aType instanceof BooleanType )
            {
                theClass = DumpedBooleanType.class;
                theHash = DumpedBooleanType.hash( theRegistry, (BooleanType) aType );
            }
            else if ( aType instanceof ByteType )
            {
                theClass = DumpedByteType.class;
                theHash = DumpedByteType.hash( theRegistry, (ByteType) aType );
            }
            else if ( aType instanceof CharType )
            {
                theClass = DumpedCharType.class;
                theHash = DumpedCharType.hash( theRegistry, (CharType) aType );
            }
            else if ( aType instanceof DoubleType )
            {
                theClass = DumpedDoubleType.class;
                theHash = DumpedDoubleType.hash( theRegistry, (DoubleType) aType );
            }
            else if ( aType instanceof FloatType )
            {
                theClass = DumpedFloatType.class;
                theHash = DumpedFloatType.hash( theRegistry, (FloatType) aType );
            }
            else if ( aType instanceof IntegerType )
            {
                theClass = DumpedIntegerType.class;
                theHash = DumpedIntegerType.hash( theRegistry, (IntegerType) aType );
            }
            else if ( aType instanceof LongType )
            {
                theClass = DumpedLongType.class;
                theHash = DumpedLongType.hash( theRegistry, (LongType) aType );
            }
            else if ( aType instanceof ShortType )
            {
                theClass = DumpedShortType.class;
                theHash = DumpedShortType.hash( theRegistry, (ShortType) aType );
            }

            // If no branch matched, theClass and theHash are still null when they reach lookup;
            // the registry also receives the original mirror.
            return theRegistry.lookup( theClass, aType, theHash, theDepth );
        }
    }

    public DumpedPrimitiveType( PendingDumpTask pending, ObjectRegistry theRegistry )
    {
        super( pending, theRegistry );
    }

    public DumpedPrimitiveType()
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
        // 29 tags this class in the encoded stream; DumpedShortType returns 33 instead.
        return 29;
    }

} // End of class DumpedPrimitiveType
