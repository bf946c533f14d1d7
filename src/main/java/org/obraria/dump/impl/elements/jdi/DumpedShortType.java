/*
 * Dumped form of the JDI short type. It adds no state, passes construction, encode and decode up
 * to DumpedPrimitiveType, gives every short type the same empty hash key, and tags itself with
 * class identifier 33.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ShortType;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedShortType extends DumpedPrimitiveType implements ShortType
{
    public static final int COMPLEXITY = 0; // Class complexity

    public static HashKey hash( ObjectRegistry theRegistry, ShortType aMirror )
    {
        // Ignores both arguments and returns the same empty key for every ShortType.
        return HashKey.EMPTY_HASHKEY;
    }

    public DumpedShortType( PendingDumpTask pending, ObjectRegistry theRegistry )
    {
        super( pending, theRegistry );
    }

    public DumpedShortType()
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
        // 33 overrides the 29 inherited from DumpedPrimitiveType.
        return 33;
    }
} // End of class DumpedShortType
