package org.obraria.dump.impl;

import com.sun.jdi.VirtualMachine;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.obraria.dump.impl.elements.jdi.DumpedObjectReference;
import org.obraria.dump.impl.elements.jdi.DumpedVirtualMachine;
import org.obraria.dump.impl.io.writer.DumpWriter;

/**
 * Walks a halted VM the way dump() does, but writes nothing: it only counts the objects of each
 * reference type. The counts of the first peek, and of the first peek after reset(true), are kept as
 * 'time zero'; each later peek prints the types that have grown past their time-zero count by more
 * than the object accumulation threshold.
 */
public class PeekObjectRegistry extends ObjectRegistry
{
    /**
     * Type name to object count at time zero; null until the next peek establishes it.
     */
    private Map timeZero = null;

    public PeekObjectRegistry()
    {
        super();
        // The dumpables still hand themselves to the writer, which keeps nothing.
        writer = new DumpWriter()
        {
            public void setFileName(final String fileName)
            {
            }

            public String getFileName()
            {
                return null;
            }

            public void open(final String fileName)
            {
            }

            public void open()
            {
            }

            public void close()
            {
            }

            public void write(final int id, final Object anObject)
            {
            }
        };
    }

    /**
     * Clears what the previous peek left, so the next one counts afresh.
     */
    public void reset(final boolean resetTimeZero)
    {
        if (resetTimeZero)
        {
            timeZero = null;
        }
        queue = new PendingDumpQueue();
        registry.clear();
        gid = GID_VM_IDENTIFIER;
        dumpedEntityCount = 0;
        bigList.clear();
        DumpedObjectReference.resetOccurrenceData();
    }

    public void peek(final VirtualMachine vm, final int objectAccumulationThreshold) throws DumperException
    {
        DumpedVirtualMachine.getSpecificDeferredReference(this, vm);
        processQueue();

        final Map counts = countsByTypeName();

        if (timeZero == null)
        {
            timeZero = counts;
            System.out.println("PeekObjectRegistry: 'time zero' established, " + dumpedEntityCount + " objects walked.");
            return;
        }

        System.out.println("PeekObjectRegistry: types grown by more than " + objectAccumulationThreshold + " objects since 'time zero':");
        final Iterator iterator = counts.keySet().iterator();
        while (iterator.hasNext())
        {
            final String typeName = (String) iterator.next();
            final Integer then = (Integer) timeZero.get(typeName);
            final int countThen = (then == null) ? 0 : then.intValue();
            final int countNow = ((Integer) counts.get(typeName)).intValue();

            if (countNow - countThen > objectAccumulationThreshold)
            {
                System.out.println("\t" + typeName + "\ttime zero: " + countThen + "\tnow: " + countNow);
            }
        }
    }

    /**
     * Each occurrence row is the type's gid followed by one gid per object. Types of one name loaded
     * by several class loaders are counted together.
     */
    private Map countsByTypeName()
    {
        final int[][] occurrences = DumpedObjectReference.getOccuranceData();
        final Map typeNames = DumpedObjectReference.getRefTypeRegistry();
        final Map counts = new TreeMap();

        for (int i = 0; i < occurrences.length; i++)
        {
            final String typeName = (String) typeNames.get(new Integer(occurrences[i][0]));
            final Integer sum = (Integer) counts.get(typeName);
            counts.put(typeName, new Integer(occurrences[i].length - 1 + ((sum == null) ? 0 : sum.intValue())));
        }
        return counts;
    }
}
