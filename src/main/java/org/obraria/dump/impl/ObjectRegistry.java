/*
 * Gives each JDI object or exception to be dumped an integer gid, records it per dumpable class in
 * registry, and queues a PendingDumpTask for each new one. dump(vm) starts from the VM through
 * DumpedVirtualMachine, then processQueue pops tasks, builds each Dumpable reflectively with
 * (task, this) and has it write through the DumpWriter; tasks enqueued by lookups during that work
 * run in the same loop. Once the queue drains without a cancel, per-class counts go into the meta
 * object, which is dumped last under gid 0. cancel sets a flag read between tasks and waits on
 * lock until dump ends.
 */
package org.obraria.dump.impl;

import com.sun.jdi.Mirror;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.impl.elements.Dumpable;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.elements.jdi.DumpedException;
import org.obraria.dump.impl.elements.jdi.DumpedMirror;
import org.obraria.dump.impl.elements.jdi.DumpedObjectReference;
import org.obraria.dump.impl.elements.jdi.DumpedVirtualMachine;
import org.obraria.dump.impl.elements.meta.DumpedMeta;
import org.obraria.dump.impl.io.writer.DumpWriter;
import org.obraria.dump.impl.io.writer.DumpWriterException;

/**
 * Handles generating GUIDs for each object to be dumped, holding the list of objects pending dumping, putting together
 * the dump meta object, and dumping everything (through a DumpWriter).
 */
@SuppressWarnings("unchecked")
public class ObjectRegistry
{
    public static final float RAVEL_DUMP_FORMAT = 1.0f;

    /**
     * Gid 0 is only used for the meta task in dump; the gid counter starts at 1 and is
     * post-incremented, so the first reference created gets 1.
     */
    public static final int GID_META_IDENTIFIER = 0;
    public static final int GID_VM_IDENTIFIER = 1;

    /**
     * lookup without a depth argument uses DEPTH_SHALLOW; exception references and the meta task
     * use DEPTH_DEEP.
     */
    public static final int DEPTH_SHALLOW = 0;
    public static final int DEPTH_DEEP = 1;

    PendingDumpQueue   queue       = new PendingDumpQueue();

    /**
     * Next gid to hand out; each new DeferredReference takes it and bumps it, so gids are unique
     * within one registry.
     */
    int                gid         = 1;
    /**
     * Outer key is the dumpable class (or exception class), inner map goes from HashKey or
     * exception message to its DeferredReference; dump reads the inner map sizes as per-class
     * object counts.
     */
    Map                registry    = new HashMap(5000);
    DumpWriter         writer      = null;

    /**
     * Every dumpable class must expose a public constructor taking (PendingDumpTask,
     * ObjectRegistry), since getConstructor finds only public ones.
     */
    protected Class[]  constructorSignature = null;
    /**
     * Stays null after the no-argument constructor, in which case doLookup dumps every object with
     * the class it was asked for.
     */
    protected DumpCriteria dumpCriteria  = null;

    /**
     * Counts tasks whose dump returned, the meta task included.
     */
    protected int dumpedEntityCount = 0;

    protected DumpedMeta meta        = null;

    /**
     * cancel is never reset, so once set, a later dump on this registry runs no tasks and skips
     * the meta object; canceled copies it when dump ends.
     */
    protected boolean  cancel        = false;
    protected boolean  canceled      = false;
    /**
     * Set without the lock at the start of dump and read by cancel under the lock.
     */
    protected volatile boolean running = false;
    protected Object   lock          = new Object();

    // Every dumped ObjectReference is kept here for the lifetime of the class.
    protected static List bigList = new ArrayList(10000);

    /**
     * Packs major into the high 32 bits and minor into the low 32; the mask stops a negative minor
     * sign-extending over major, e.g. combine(1, -1) is 0x00000001FFFFFFFF.
     */
    public static long combine(final int major, final int minor)
    {
        return ((long) major) << 32 | (minor & 0xFFFFFFFFL);
    }

    public ObjectRegistry()
    {
        constructorSignature = new Class[]{PendingDumpTask.class, ObjectRegistry.class};
    }

    public ObjectRegistry(final DumpWriter writer, final Properties properties)
    {
        this();
        this.writer = writer;
        this.dumpCriteria = new DumpCriteria(properties);
        this.meta = new DumpedMeta(properties);
        this.meta.setVersion(RAVEL_DUMP_FORMAT);
        // This is a static field, so the setting applies to every DumpedMirror, not only those
        // made for this registry.
        DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS = dumpCriteria.shouldIncludeLocationObjects();
    }

    public DumpCriteria getDumpCriteria()
    {
        return dumpCriteria;
    }

    /**
     * Blocks until a running dump() reaches its end; with none running it returns at once.
     * Interrupts are ignored and the wait goes on.
     */
    public void cancel()
    {
        // Set before taking the lock so processQueue sees it at its next loop check; the task
        // already running still completes before dump can end.
        cancel = true;
        synchronized (lock)
        {
            while (running)
            {
                try
                {
                    lock.wait();
                }
                catch (final InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * A failed task fails the whole dump, and then the meta object is not written.
     */
    public void dump(final VirtualMachine vm) throws DumperException
    {
        running = true;
        try
        {
            // Registers the VM through this registry before the queue is drained.
            DumpedVirtualMachine.getSpecificDeferredReference(this, vm);
            processQueue();

            if (!cancel)
            {
                int totalObjectsDumped = 0;

                // Each registry entry maps a class to its inner map, whose size is the number of
                // distinct objects registered for it; classes that only saw find calls appear with
                // 0.
                final Iterator iterator = registry.keySet().iterator();
                final Map dumpedClasses = new HashMap();

                while (iterator.hasNext())
                {
                    final Class key = (Class) iterator.next();
                    final Map instances = (Map) registry.get(key);
                    totalObjectsDumped += instances.size();
                    dumpedClasses.put(key.getName(), new Integer(instances.size()));
                }

                meta.addExtendedData(DumpMeta.META_KEY_DUMPED_CLASSES, dumpedClasses);
                // The +1 counts the meta object itself, which is not in registry; e.g. two classes
                // with 10 and 5 entries give "16".
                meta.addExtendedData(DumpMeta.META_KEY_TOTAL_OBJECTS, String.valueOf(totalObjectsDumped + 1));
                meta.addExtendedData(DumpMeta.META_KEY_OBJECT_REFERENCE_OCCURRENCE, DumpedObjectReference.getOccuranceData());

                // Set before the meta task is queued, since that task is what writes it out.
                this.meta.setDumpComplete(new Date());
                // The queue is empty here, so the meta task runs first in the next processQueue,
                // followed by any tasks enqueued while it runs.
                enqueue(new PendingDumpTask(GID_META_IDENTIFIER, DumpedMeta.class,
                        this.meta), DEPTH_DEEP);

                processQueue();
            }
        }
        finally
        {
            synchronized (lock)
            {
                // Runs even when a task threw, so cancel() does not wait forever on a failed dump;
                // canceled records whether cancel had been set by the time dump ended.
                canceled = cancel;
                running = false;
                lock.notifyAll();
            }
        }
    }

    /**
     * Exceptions are keyed by class and message, so two exceptions of one class with equal
     * messages share one reference and are dumped once; a null message is a valid HashMap key. A
     * null exception gets null and uses no gid.
     */
    public DeferredReference lookup(final Exception exception)
    {
        if (exception != null)
        {
            final Class dumpableClass = exception.getClass();

            Map specificMap = (Map) registry.get(dumpableClass);

            DeferredReference reference = null;

            if (specificMap == null)
            {
                specificMap = new HashMap();
                registry.put(dumpableClass, specificMap);
            }
            else
            {
                reference = (DeferredReference) specificMap.get(exception.getMessage());
            }

            if (reference == null)
            {
                // Only a new exception takes a gid and a deep task, added at the back of the
                // queue.
                reference = new DeferredExceptionReference(gid++, exception);
                specificMap.put(exception.getMessage(), reference);
                enqueue(new PendingDumpTask(reference.getGid(), DumpedException.class,
                        exception), DEPTH_DEEP);
            }

            return reference;
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns the existing reference for hash under dumpableClass, or with enqueue set creates one
     * and queues its task; find (enqueue false) never creates a reference but may still add an
     * empty inner map. Any exception, such as a jdiObject that is not a Mirror, is printed and
     * gives null.
     */
    protected DeferredReference doLookup(final Class dumpableClass, final Object jdiObject, final HashKey hash, final int enqueuableDepth, final boolean enqueue)
    {
        try
        {
            // Null JDI objects are never registered.
            if (jdiObject != null)
            {
                Map specificMap = (Map) registry.get(dumpableClass);

                DeferredReference reference = null;

                if (specificMap == null)
                {
                    specificMap = new HashMap();
                    registry.put(dumpableClass, specificMap);
                }
                else
                {
                    reference = (DeferredReference) specificMap.get(hash);
                }

                if (enqueue && reference == null)
                {
                    Class classToDump = dumpableClass;

                    if (dumpCriteria != null)
                    {
                        // DumpCriteria may swap the dumpable class or return null to leave the
                        // object out.
                        classToDump = dumpCriteria.getClassToDump(dumpableClass, (Mirror) jdiObject);
                    }

                    if (classToDump == null)
                    {
                        // Excluded objects consume no gid and are not recorded, so the criteria
                        // are asked again on every later lookup of the same hash.
                        return null;
                    }

                    reference = new DeferredReference(gid++);

                    // A substituted dumpable class marks the reference as minimal.
                    reference.minimal = classToDump != dumpableClass;
                    // With DEPTH_SHALLOW this task goes to the front and runs next, ahead of tasks
                    // already queued.
                    enqueue(new PendingDumpTask(reference.getGid(), classToDump, jdiObject), enqueuableDepth);
                    specificMap.put(hash, reference);
                }

                return reference;
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    public DeferredReference lookup(final Class clazz, final Object jdiObject, final HashKey hash)
    {
        // Defaults to DEPTH_SHALLOW, so the new task runs before earlier queued ones.
        return lookup(clazz, jdiObject, hash, DEPTH_SHALLOW);
    }

    public DeferredReference lookup(final Class clazz, final Object jdiObject, final HashKey hash, final int enqueuableDepth)
    {
        return doLookup(clazz, jdiObject, hash, enqueuableDepth, true);
    }

    /**
     * Returns null for an object not yet registered and never queues a task.
     */
    public DeferredReference find(final Class clazz, final Object jdiObject, final HashKey hash)
    {
        return doLookup(clazz, jdiObject, hash, DEPTH_SHALLOW, false);
    }

    public int getEntityCount()
    {
        return dumpedEntityCount;
    }

    /**
     * Runs until cancelled or empty. Tasks enqueued while a dumpable runs are picked up by this
     * same loop. Any caught exception is printed, ends the loop and is thrown on as a
     * DumperException.
     */
    protected void processQueue() throws DumperException
    {
        try
        {
            // cancel is checked only between tasks, so a slow dumpable delays a cancel until it
            // returns.
            while (!cancel && !queue.isEmpty())
            {
                final PendingDumpTask task = queue.pop();

                final Constructor constructor = task.dumpableClass.getConstructor(constructorSignature);

                if (constructor == null)
                {
                    throw new InstantiationException("No constructor accepting required signature found.");
                }
                else
                {
                    if (task.getJDIObject() instanceof ObjectReference)
                    {
                        bigList.add(task.getJDIObject());
                    }

                    // Constructed with the task and this registry, matching constructorSignature.
                    final Dumpable dumpable = (Dumpable) constructor.newInstance(task, this);

                    // The task's gid is passed explicitly; the entity count grows only after the
                    // dump returns without a throw.
                    dumpable.dump(writer, task.gid);
                    dumpedEntityCount += 1;
                }
            }
        }
        catch (final IOException e)
        {
            System.err.println("IOException dumping. " + e.getMessage());
            e.printStackTrace();
            throw new DumperException(e.toString());
        }
        catch (final DumpWriterException e)
        {
            System.err.println("DumpWriterException dumping. " + e.getMessage());
            e.printStackTrace();
            throw new DumperException(e.toString());
        }
        catch (final InvocationTargetException e)
        {
            System.err.println("InvocationTargetException creating 'dumpable' object. " + e.getMessage());
            System.err.println("e.printStackTrace()");
            e.printStackTrace();
            System.err.println("e.getTargetException().printStackTrace()");
            if (e.getTargetException() != null)
            {
                e.getTargetException().printStackTrace();
            }
            else
            {
                System.err.println("Target was null....");
            }
            // String.valueOf gives "null" when there is no target exception.
            throw new DumperException(String.valueOf(e.getTargetException()));
        }
        catch (final NoSuchMethodException e)
        {
            System.err.println("NoSuchMethodException creating 'dumpable' object. " + e.getMessage());
            e.printStackTrace();
            throw new DumperException(e.toString());
        }
        catch (final InstantiationException e)
        {
            System.err.println("InstantiationException creating 'dumpable' object. " + e.getMessage());
            e.printStackTrace();
            throw new DumperException(e.toString());
        }
        catch (final IllegalAccessException e)
        {
            System.err.println("IllegalAccessException creating 'dumpable' object. " + e.getMessage());
            e.printStackTrace();
            throw new DumperException(e.toString());
        }
    }

    // Shallow tasks go to the front of the queue, deep ones to the back.
    private void enqueue(final PendingDumpTask task, final int enqueuableDepth)
    {
        if (enqueuableDepth == DEPTH_SHALLOW)
        {
            queue.push(task);
        }
        else
        {
            queue.append(task);
        }
    }
}
