package org.obraria.dump.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.obraria.dump.impl.elements.jdi.DumpedMirror;
import org.obraria.dump.impl.io.reader.DumpReader;
import org.obraria.dump.impl.io.reader.DumpReaderException;

/**
 * Loads records from a dump by gid, caching each loaded object.
 *
 */
public final class ObjectLoader {

    private static final int INITIAL_CACHE_SIZE = 8192;
    private static ObjectLoader theLoader = null;
    private DumpReader reader = null;
    /**
     * Both caches are static and shared by all loaders; setReader clears them, resetLoader does
     * not.
     */
    private static Map mainCache = new HashMap(INITIAL_CACHE_SIZE);
    private static Map exceptionCache = new HashMap(1024);

    /**
     * Installs a new loader for the given reader and clears the caches.
     * 
     * @param reader
     */
    public static void setReader(DumpReader reader)
    {
        // The previous reader is not closed here; resetLoader does that.
        theLoader = new ObjectLoader(reader);
        mainCache.clear();
        exceptionCache.clear();
    }

    /**
     * Closes the current loader's reader and discards the loader.
     * 
     */
    public static void resetLoader()
        throws IOException, DumpReaderException
    {
        if (theLoader != null) {
            theLoader.closeReader();
            theLoader = null;
        }
    }

    /**
     * Returns the current loader.
     * 
     * @return the current loader, or null if none is set
     */
    public static ObjectLoader getLoader()
    {
        return theLoader;
    }

    /**
     * Creates a loader reading from the given reader.
     * 
     * @param reader
     */
    private ObjectLoader(DumpReader reader)
    {
        this.reader = reader;
    }

    /**
     * This method is used to load a record from the dump file, using the cache
     * when the record was loaded before.
     * 
     * @param record The gid
     * @return Object
     */
    public Object load(int record)
        throws IOException, DumpReaderException
    {
        Object theObject = null;

        if (reader != null) {
            Integer key = new Integer(record);
            // containsKey is used, so a null read result is cached too and not read again.
            if(mainCache.containsKey(key)) {
                theObject = mainCache.get(key);
            }
            else {
                theObject = reader.read(record);
                // Gives the mirror the gid it was loaded under.
                if (theObject instanceof DumpedMirror) {
                    ((DumpedMirror) theObject).gid = record;
                }
                mainCache.put(key, theObject);
            }
            return theObject;
        } else {
            // Reached only when the loader was created by setReader(null).
            throw new DumpReaderException(
                "ObjectLoader.setReader() must be called to establish source.");
        }
    }


    /**
     * Closes the underlying reader.
     * 
     */
    public void closeReader()
        throws IOException, DumpReaderException
    {
        reader.close();
    }

    /**
     * Returns the reader.
     * 
     * @return DumpReader
     */
    public DumpReader getReader()
    {
        return reader;
    }
}
