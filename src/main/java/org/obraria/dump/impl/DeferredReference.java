package org.obraria.dump.impl;

import java.io.IOException;
import java.io.Serializable;

import org.obraria.dump.impl.io.reader.DumpReaderException;

/**
 * Reference to a dump record that is loaded on first use.
 *
 */
public class DeferredReference implements Serializable {

    /**
     * Record kind: 2 by default, and subclasses overwrite it, e.g. 3 for exceptions.
     */
    public byte type = 2;
    public int gid;

    public boolean minimal = false;

   
    /**
     * The loaded target object.
     */
    transient protected Object theObject = null;

    /**
     * Constructor for DeferredReference.
     * @param gid the gid this DeferredReference is to resolve against
     */
    public DeferredReference(int gid)
    {
        this.gid = gid;
    }


    public final int getGid()
    {
        return gid;
    }


    public final boolean isMinimal()
    {
        return minimal;
    }

    /**
     * Return the target object.
     * @return the target object
     */
    public Object getReference()
    {
        // A gid of Integer.MAX_VALUE never loads and yields null. theObject is transient, so after
        // deserialization the record is loaded again.
        if (gid != Integer.MAX_VALUE && theObject == null) {
            try {
                // ObjectLoader.setReader must have run first, since getLoader returns null
                // otherwise.
                theObject = ObjectLoader.getLoader().load(gid);
            }
            catch (DumpReaderException dre) {
                dre.printStackTrace();
                System.err.println("DumpReaderException reading entry from dump");
                throw new RuntimeException(dre.getMessage());
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                System.err.println("IOException reading entry from dump");
                throw new RuntimeException(ioe.getMessage());
            }
        }
        return theObject;
    }

    public String toString()
    {
        return "type=" + type + "\tgid=" + gid;
    }
}
