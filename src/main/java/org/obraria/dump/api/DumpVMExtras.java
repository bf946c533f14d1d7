package org.obraria.dump.api;

import com.sun.jdi.ReferenceType;

import java.io.IOException;

import org.obraria.dump.impl.io.reader.DumpReaderException;

/**
 * Non-JDI APIs used by the framework.
 */
public interface DumpVMExtras {

    /**
     * Returns the meta information for the whole dump; it fails with the same reader and IO
     * exceptions as read.
     */
    DumpMeta getMeta() throws DumpReaderException, IOException;

    /**
     * Defines "minimal" according to the JDIDumper definition.
     * 
     * @param ref The reference used to identify (type) the
     * object
     * 
     * @return True, if appropriate to call 'createMinimal' on
     * this object.
     */
    boolean isMinimal(ReferenceType ref);

    /**
     * Returns the live, virtual image representation of an object.
     * This "live" image could be any one of the types of objects
     * defined by JDI.
     *
     * An implementation may cache and return previously created objects.
     *
     * @param anIdentifier The identifier of the element to retrieve.  
     *
     * @return The JDI "live" type will be returned.
     *
     * @exception DumpReaderException May be thrown if the identifier
     * is pointing to irrelevant information.
     *
     * @exception IOException Can be thrown for any variety of IO problems.
     */
    public abstract Object read(int anIdentifier) throws DumpReaderException, IOException;

    /**
     * Returns the dump identifier for an object, the kind of value read(int) accepts.
     */
    int getIdentifier(Object object);

}
