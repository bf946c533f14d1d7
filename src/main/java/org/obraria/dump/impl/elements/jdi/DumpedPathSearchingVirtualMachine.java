/*
 * Copies the base directory, boot class path and class path of a live JDI path-searching virtual
 * machine into fields, writes them after the superclass data, reads them back in the same order,
 * and returns them through the PathSearchingVirtualMachine queries. The pending-task constructor
 * reads the values from the JDI object. The no-argument constructor builds an empty instance that
 * decode can fill, and stores it in the shared DumpedVirtualMachine.theVM. decode must read in the
 * order encode writes: superclass data, base directory, boot class path, class path.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.PathSearchingVirtualMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.Dumpable;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedPathSearchingVirtualMachine extends DumpedVirtualMachine implements PathSearchingVirtualMachine
{
    public static final int COMPLEXITY = 1; // Class complexity
    public static Class theClass = null;

    public DumpedPathSearchingVirtualMachine()
    {
        super();
        // Writes to a shared static field, so each object built with this constructor replaces the
        // instance stored before it.
        DumpedVirtualMachine.theVM = this;
    }

    /**
     * These stay null until the capturing constructor or decode sets them, and classPath() and
     * bootClassPath() read their lengths.
     */
    private String baseDirectory = null;
    private String[] bootClassPath = null;
    private String[] classPath = null;

    public DumpedPathSearchingVirtualMachine( PendingDumpTask pending, ObjectRegistry theRegistry )
    {
        super( pending, theRegistry );

        // The cast only works when the pending task wraps a PathSearchingVirtualMachine; any other
        // mirror throws ClassCastException here.
        PathSearchingVirtualMachine aVirtualMachine = (PathSearchingVirtualMachine) pending.getJDIObject();

        baseDirectory = aVirtualMachine.baseDirectory();

        // The array is sized from one bootClassPath() call and filled from a second call's
        // iterator, so a three-entry path fills indexes 0, 1 and 2.
        bootClassPath = new String[ aVirtualMachine.bootClassPath().size() ];

        int i = 0;

        for ( Iterator iterator = aVirtualMachine.bootClassPath().iterator(); iterator.hasNext(); )
            bootClassPath[ i++ ] = (String) iterator.next();

        classPath = new String[ aVirtualMachine.classPath().size() ];

        // Resets the shared index so the class path also fills from 0.
        i = 0;

        for ( Iterator iterator = aVirtualMachine.classPath().iterator(); iterator.hasNext(); )
            classPath[ i++ ] = (String) iterator.next();
    }

    public void encode( BinaryEncoder anEncoder ) throws IOException
    {
        super.encode( anEncoder );
        // These three writes must keep the order that decode reads them in.
        anEncoder.writeUTF( baseDirectory );
        anEncoder.writeStringArray( bootClassPath );
        anEncoder.writeStringArray( classPath );
    }

    public void decode( BinaryDecoder aDecoder ) throws IOException
    {
        super.decode( aDecoder );
        baseDirectory = aDecoder.readUTF();
        bootClassPath = aDecoder.readStringArray();
        classPath = aDecoder.readStringArray();
    }

    public byte getClassIdentifier()
    {
        // 28 differs from the 29, 30 and 33 returned by DumpedPrimitiveType, DumpedPrimitiveValue
        // and DumpedShortType.
        return 28;
    }

    public static HashKey hash( ObjectRegistry theRegistry, PathSearchingVirtualMachine aMirror )
    {
        // Ignores both arguments, so every path-searching virtual machine gets the same fixed key.
        return Dumpable.HASH_DUMPED_PATH_SEARCHING_VIRTUAL_MACHINE;
    }

    //----------------------------------------------------------------------
    //
    // PathSearchingVirtualMachine API
    //
    public List classPath()
    {
        // Builds a new ArrayList on each call, so a caller that changes the list leaves the stored
        // array unchanged; bootClassPath() works the same way.
        List aList = new ArrayList();

        for ( int i = 0; i < classPath.length; i++ )
            aList.add( classPath[ i ] );

        return aList;
    } // classPath

    public List bootClassPath()
    {
        List aList = new ArrayList();

        for ( int i = 0; i < bootClassPath.length; i++ )
            aList.add( bootClassPath[ i ] );

        return aList;
    } // bootClassPath

    public String baseDirectory()
    {
        return baseDirectory;
    } // baseDirectory

} // End of class DumpedPathSearchingVirtualMachine
