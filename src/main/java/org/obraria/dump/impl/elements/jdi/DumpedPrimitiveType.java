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

/**
 * Base for the dumped primitive types. Its static helpers pick the concrete subclass by testing
 * which JDI primitive interface the mirror implements.
 */
public class DumpedPrimitiveType extends DumpedType implements PrimitiveType
{
    public static final int COMPLEXITY = 0; // Class complexity

    public static HashKey hash( ObjectRegistry theRegistry, PrimitiveType aType )
    {
        // The hash is delegated to the concrete type. A mirror matching none of the eight
        // interfaces gets a warning on stderr and EMPTY_HASHKEY instead of an exception.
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
            System.err.println( "Unable to determine hash for DumpedType?!?!?" );
            return HashKey.EMPTY_HASHKEY;
        }
    }

    // Lazily loaded classes of the concrete dumped types
    static Class booleanTypeClass = null;
    static Class byteTypeClass = null;
    static Class charTypeClass = null;
    static Class doubleTypeClass = null;
    static Class floatTypeClass = null;
    static Class integerTypeClass = null;
    static Class longTypeClass = null;
    static Class shortTypeClass = null;

    public static DeferredReference getSpecificDeferredReference( ObjectRegistry theRegistry, PrimitiveType aType )
    {
        // A null type maps to a null reference, and the registry is never consulted.
        if ( aType == null )
            return null;
        else
        {
            Class theClass = null;
            HashKey theHash = null;
            // Primitive types are always looked up at depth 0.
            int theDepth = 0;

            // If the mirror matches none of the eight interfaces, theClass and theHash are still
            // null when passed to lookup.
            if ( aType instanceof BooleanType )
            {
                // Each concrete class is loaded by name on first use and cached in its static
                // field. Two threads racing on the first use both store the same Class object.
                theClass = booleanTypeClass == null ? (booleanTypeClass = classForName( "org.obraria.dump.impl.elements.jdi.DumpedBooleanType" ))
                    : booleanTypeClass;
                theHash = DumpedBooleanType.hash( theRegistry, (BooleanType) aType );
            }
            else if ( aType instanceof ByteType )
            {
                theClass = byteTypeClass == null ? (byteTypeClass = classForName( "org.obraria.dump.impl.elements.jdi.DumpedByteType" )) : byteTypeClass;
                theHash = DumpedByteType.hash( theRegistry, (ByteType) aType );
            }
            else if ( aType instanceof CharType )
            {
                theClass = charTypeClass == null ? (charTypeClass = classForName( "org.obraria.dump.impl.elements.jdi.DumpedCharType" )) : charTypeClass;
                theHash = DumpedCharType.hash( theRegistry, (CharType) aType );
            }
            else if ( aType instanceof DoubleType )
            {
                theClass = doubleTypeClass == null ? (doubleTypeClass = classForName( "org.obraria.dump.impl.elements.jdi.DumpedDoubleType" )) : doubleTypeClass;
                theHash = DumpedDoubleType.hash( theRegistry, (DoubleType) aType );
            }
            else if ( aType instanceof FloatType )
            {
                theClass = floatTypeClass == null ? (floatTypeClass = classForName( "org.obraria.dump.impl.elements.jdi.DumpedFloatType" )) : floatTypeClass;
                theHash = DumpedFloatType.hash( theRegistry, (FloatType) aType );
            }
            else if ( aType instanceof IntegerType )
            {
                theClass = integerTypeClass == null ? (integerTypeClass = classForName( "org.obraria.dump.impl.elements.jdi.DumpedIntegerType" ))
                    : integerTypeClass;
                theHash = DumpedIntegerType.hash( theRegistry, (IntegerType) aType );
            }
            else if ( aType instanceof LongType )
            {
                theClass = longTypeClass == null ? (longTypeClass = classForName( "org.obraria.dump.impl.elements.jdi.DumpedLongType" )) : longTypeClass;
                theHash = DumpedLongType.hash( theRegistry, (LongType) aType );
            }
            else if ( aType instanceof ShortType )
            {
                theClass = shortTypeClass == null ? (shortTypeClass = classForName( "org.obraria.dump.impl.elements.jdi.DumpedShortType" )) : shortTypeClass;
                theHash = DumpedShortType.hash( theRegistry, (ShortType) aType );
            }

            // The registry gets the concrete class, the mirror, its hash and the depth.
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
        // 29 tags this class in the stream and must stay unique among the class identifiers.
        return 29;
    }

    /**
     * ClassNotFoundException is turned into NoClassDefFoundError, an unchecked Error, so the
     * lookup methods declare no checked exception. Only the message is kept; the original
     * exception is not attached as the cause.
     */
    static Class classForName( String name )
    {
        try
        {
            return Class.forName( name );
        }
        catch ( ClassNotFoundException ex )
        {
            throw new NoClassDefFoundError( ex.getMessage() );
        }
    }
} // End of class DumpedPrimitiveType
