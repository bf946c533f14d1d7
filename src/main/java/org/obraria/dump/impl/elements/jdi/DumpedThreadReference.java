package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

/**
 * Mirror of a thread as it was when the dump was taken. Each JDI answer is stored, or else the
 * exception that call raised. Operations that control a live thread either do nothing or throw.
 */
public class DumpedThreadReference extends DumpedObjectReference implements ThreadReference {

    public static final int COMPLEXITY = 1;
    protected String name;
    protected DeferredReference nameException;
    /**
     * Starts at -1 and keeps that value when status() failed. In that case status() reports the
     * recorded exception instead of this number.
     */
    private int status = -1;
    private DeferredReference statusException;
    private DeferredReference threadGroupReference;
    protected int frameCount;
    protected DeferredReference frameCountException;
    protected DeferredReference[] frames;
    protected DeferredReference framesException;
    /**
     * Not written to the dump. It is built from frames on first use by resolveFrames().
     */
    protected transient List resolvedFrames;
    private DeferredReference[] ownedMonitors;
    private DeferredReference ownedMonitorsException;
    private transient List resolvedOwnedMonitors;
    private DeferredReference currentContendedMonitor;

    /**
     * Returns the value to use as the hashKey when accessing a hash map.
     *
     * @param registry the <code>ObjectRegistry</code> used to store the mirrored object.
     * @param aMirror the ThreadReference to be hashed.
     * @return a hash value for a specified ThreadReference.
     */
    public static HashKey hash(ObjectRegistry registry, ThreadReference aMirror) {
        // A thread is keyed exactly as a plain object reference would be, so the same mirror
        // reached either way gets one key.
        return DumpedObjectReference.hash(registry, aMirror);
    }

    /**
     * Creates an Uninitialized DumpedThreadReference.
     *
     */
    public DumpedThreadReference() {
    }

    /**
     * Returns the DeferredReferences contained by this object.
     *
     * @return a list of the DeferredReferences contained by this object.
     */
    public IntList getForwardReferences() {
        // Every DeferredReference field is listed here, arrays included. Keep this list in step
        // with the fields that encode writes.
        IntList fRef = super.getForwardReferences();
        fRef.add(nameException);
        fRef.add(statusException);
        fRef.add(threadGroupReference);
        fRef.add(frameCountException);
        fRef.add(frames);
        fRef.add(framesException);
        fRef.add(ownedMonitors);
        fRef.add(ownedMonitorsException);
        fRef.add(currentContendedMonitor);

        return fRef;
    }

    /**
     * Creates a DumpedThreadReference using the data from the given <code>PendingDumpTask</code> and <code>ObjectRegistry</code>.
     *
     * @param task the <code>PendingDumpTask</code> used to create the object.
     * @param registry the <code>ObjectRegistry<code> used to track the mirrored objects and the their JDI equivalent.
     */
    public DumpedThreadReference(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);

        // Each JDI query below has its own try block. A failing call marks only its own value, and
        // the remaining values are still captured.
        ThreadReference tr = (ThreadReference) task.getJDIObject();
        try {
            name = tr.name();
        } catch (Exception e) {
            nameException = registry.lookup(e);
        }
        try {
            status = tr.status();
        } catch (Exception e) {
            statusException = registry.lookup(e);
        }

        try {
            ThreadGroupReference tg = tr.threadGroup();
            // On failure this same field holds the recorded exception instead of the group.
            // threadGroup() checks it before casting.
            threadGroupReference = registry.lookup(DumpedThreadGroupReference.class, tg, DumpedThreadGroupReference.hash(registry, tg), ObjectRegistry.DEPTH_DEEP);
        } catch (Exception e) {
            threadGroupReference = registry.lookup(e);
        }
        try {
            frameCount = tr.frameCount();
        } catch (Exception e) {
            frameCountException = registry.lookup(e);
        }
        try {
            List rawList = tr.frames();
            // The array is sized before iterating. If a lookup throws part way, the later slots
            // stay null and framesException is set, which stops resolveFrames from using the
            // array.
            frames = new DeferredReference[rawList.size()];
            Iterator iterator = rawList.iterator();
	    int depth = 0;
            for (int i = 0; iterator.hasNext(); i++) {
                StackFrame sf = (StackFrame) iterator.next();
                // The frame's position in the stack is part of its hash key, counting from 0 at
                // the most recently invoked method. depth and i always advance together.
                frames[i] = registry.lookup(DumpedStackFrame.class, sf, DumpedStackFrame.hash(registry, sf, depth++), ObjectRegistry.DEPTH_DEEP);
            }
        } catch (Exception e) {
            framesException = registry.lookup(e);
        }

        try {
            List rawList = tr.ownedMonitors();
            ownedMonitors = new DeferredReference[rawList.size()];
            Iterator iterator = rawList.iterator();
            for (int i = 0; iterator.hasNext(); i++) {
                // Each monitor goes through getSpecificDeferredReference, so it gets the depth and
                // hash key for its own specific type.
                ownedMonitors[i] = DumpedObjectReference.getSpecificDeferredReference(registry, (ObjectReference) iterator.next());
            }
        } catch (Exception e) {
            ownedMonitorsException = registry.lookup(e);
        }

        try {
            // On failure the recorded exception replaces the monitor in this field.
            // currentContendedMonitor() checks for it before casting.
            currentContendedMonitor = DumpedObjectReference.getSpecificDeferredReference(registry, tr.currentContendedMonitor());
        } catch (Exception e) {
            currentContendedMonitor = registry.lookup(e);
        }
    }

    /**
     * Encodes serializable data to the dump file.
     *
     * @throws IOException from the underlying OutputStream
     */
    public void encode(BinaryEncoder encoder) throws IOException {
        // Field order must match decode exactly, because values are read back by position.
        super.encode(encoder);
        encoder.writeUTF(name);
        encoder.writeDeferredReference(nameException);
        encoder.writeInt(status);
        encoder.writeDeferredReference(statusException);
        encoder.writeDeferredReference(threadGroupReference);
        encoder.writeInt(frameCount);
        encoder.writeDeferredReference(frameCountException);
        encoder.writeDeferredReferenceArray(frames);
        encoder.writeDeferredReference(framesException);
        encoder.writeDeferredReferenceArray(ownedMonitors);
        encoder.writeDeferredReference(ownedMonitorsException);
        encoder.writeDeferredReference(currentContendedMonitor);
    }

    /**
     * Decodes serializable data from the dump file.
     *
     * @throws IOException from the underlying InputStream
     */
    public void decode(BinaryDecoder decoder) throws IOException {
        // Reads in the same order encode writes. A change to either side must be made in both.
        super.decode(decoder);
        name = decoder.readUTF();
        nameException = decoder.readDeferredReference();
        status = decoder.readInt();
        statusException = decoder.readDeferredReference();
        threadGroupReference = decoder.readDeferredReference();
        frameCount = decoder.readInt();
        frameCountException = decoder.readDeferredReference();
        frames = decoder.readDeferredReferenceArray();
        framesException = decoder.readDeferredReference();
        ownedMonitors = decoder.readDeferredReferenceArray();
        ownedMonitorsException = decoder.readDeferredReference();
        currentContendedMonitor = decoder.readDeferredReference();
    }

    /**
     * Return an id representing this class type back to the decoder.
     *
     * @return id representing this class
     */
    public byte getClassIdentifier() {
        // The decoder uses this id to pick this class. The sibling classes in this package return
        // 40, 41 and 42.
        return 39;
    }

    /**
     * Checks for an exception and rethrows it if there is an underlying exception that happened during the dump creation.
     *
     * @param per is the <code>DeferredReference</code> to check for the resulting exception.
     * @throws ObjectCollectedException if the recorded exception was an <code>ObjectCollectedException</code>.
     * @throws IncompatibleThreadStateException if the recorded exception was an <code>IncompatibleThreadStateException</code>.
     * @throws UnsupportedOperationException for any other recorded exception.
     */
    protected final void checkException(DeferredReference per) throws IncompatibleThreadStateException {
        // Only a recorded exception is rethrown; null or an ordinary reference passes through.
        // ObjectCollectedException is unchecked, so it needs no throws clause. Any other recorded
        // type surfaces as UnsupportedOperationException carrying its message.
        if (per != null && per instanceof DeferredExceptionReference) {
            Exception e = ((DeferredExceptionReference) per).getException();
            if (e instanceof ObjectCollectedException) {
                throw (ObjectCollectedException) e;
            }
            if (e instanceof IncompatibleThreadStateException) {
                throw (IncompatibleThreadStateException) e;
            }
            throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
        }
    }

    /**
     * Resolves the <code>frames</code> array and sets the <code>resolvedFrames</code> variable.
     */
    protected final void resolveFrames() {
        // Runs its body at most once. Afterwards frames is null, so later calls fall through to
        // the cached resolvedFrames. It is skipped when framesException is set, since the array
        // may then be only partly filled.
        if (frames != null && framesException == null) {
            resolvedFrames = new ArrayList(frames.length);
            resolve(frames, resolvedFrames);
            // After the frame list has been resolved, it is set to null... this allows the 
            frames = null;  // deferred objects linked to the frames list to be garbage collected.
        }
    }

    /**
     * Resolves the <code>ownedMonitors</code> array and sets the <code>resolvedOwnedMonitors</code> variable.
     */
    private final void resolveMonitors() {
        // Same one-time resolution as resolveFrames. It is skipped when the capture failed, since
        // the array may then be only partly filled.
        if (ownedMonitors != null && ownedMonitorsException == null) {
            resolvedOwnedMonitors = new ArrayList(ownedMonitors.length);
            resolve(ownedMonitors, resolvedOwnedMonitors);
            // After the monitors list has been resolved, it is set to null... this allows the
            ownedMonitors = null;  // deferred objects linked to the array to be garbage collected.
        }
    }

    /**
     * Returns the name of this thread.
     *
     * @return a string containing the thread name
     */
    @Override
    public String name() {
        // name stays null when the call failed, so the recorded exception is checked before
        // returning.
        checkRuntimeException(nameException);
        return name;
    }

    /**
     * Suspends this thread. This method has no effect for dumped data.
     *
     * @see #suspendCount()
     * @see #resume()
     */
    @Override
    public void suspend() {
    }

    /**
     * Resumes this thread. This method has no effect for dumped data.
     *
     * @see #suspendCount()
     * @see #suspend()
     */
    @Override
    public void resume() {
    }

    /**
     * Returns the number of times that this thread has been suspended. Returns 1 since the thread in the dump was suspended.
     *
     * @return the suspend count of the thread as an <code>int</code>
     */
    @Override
    public int suspendCount() {
        return 1;
    }

    /**
     * Stop this thread from running. Not supported for dumped data.
     *
     * @param throwable the ObjectReference for the Throwable object to be asynchronously thrown
     * @see #popFrames(StackFrame)
     * @throws UnsupportedOperationException always
     */
    @Override
    public void stop(ObjectReference throwable) throws InvalidTypeException {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * Forces a method to return. Not supported for dumped data.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void forceEarlyReturn(Value value) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * Interrupts this thread. Not supported for dumped data.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public void interrupt() {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * Pop stack frames. Not supported for dumped data.
     *
     * @see #stop(ObjectReference)
     * @param frame the topmost frame to pop.
     * @throws UnsupportedOperationException always
     */
    @Override
    public void popFrames(StackFrame frame) throws IncompatibleThreadStateException {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * Returns the thread's status.
     *
     * @return the status of this thread at the time the dump file was created.
     */
    @Override
    public int status() {
        checkRuntimeException(statusException);
        return status;
    }

    /**
     * Determines whether a thread has been suspended. The thread in the dump is always suspended.
     *
     * @return <code>true</code>
     */
    @Override
    public boolean isSuspended() {
        return true;
    }

    /**
     * Returns <code>false</code> as a dumped thread can never be at a breakpoint.
     *
     * @return <code>false</code>
     */
    @Override
    public boolean isAtBreakpoint() {
        return false;
    }

    /**
     * Get the thread group that contains a given thread.
     *
     * @return the ThreadGroupReference containing the thread at the time the dump file was created.
     */
    @Override
    public ThreadGroupReference threadGroup() {
        checkRuntimeException(threadGroupReference);
        return (threadGroupReference != null) ? (ThreadGroupReference) threadGroupReference.getReference() : null;
    }

    /**
     * Returns the number of available frames for this thread.
     *
     * @throws IncompatibleThreadStateException if the frame count could not be retrieved because of the thread state when the dump was created.
     * @return the number of frames as an <code>int</code>
     */
    @Override
    public int frameCount() throws IncompatibleThreadStateException {
        // frameCount stays 0 when the call failed, so the check has to come first.
        checkException(frameCountException);
        return frameCount;
    }

    /**
     * Gets a list of StackFrame objects corresponding to a thread's stack at the time the dump was created. The first element in the list is the most recently invoked method.
     *
     * @throws IncompatibleThreadStateException if the frames could not be retrieved because of the thread state when the dump was created.
     * @return a {@link java.util.List List} object containing the {@link StackFrame} objects.
     */
    @Override
    public List frames() throws IncompatibleThreadStateException {
        // The check must run before resolveFrames. A failed capture is never resolved and would
        // otherwise return null.
        checkException(framesException);
        resolveFrames();
        return resolvedFrames;
    }

    /**
     * Returns the StackFrame at the given index of the thread's stack.
     *
     * @throws IncompatibleThreadStateException if the frames could not be retrieved because of the thread state when the dump was created.
     * @see #frames(int,int)
     * @return the frame at the given index.
     */
    @Override
    public StackFrame frame(int index) throws IncompatibleThreadStateException {
        checkException(framesException);
        resolveFrames();
        // An index outside 0 to size minus 1 throws IndexOutOfBoundsException from the list.
        return (StackFrame) resolvedFrames.get(index);
    }

    /**
     * Gets a contiguous sequence of StackFrame objects corresponding to a thread's stack. Frame number 0 is the most recently invoked method.
     *
     * @param start the index of the first <code>StackFrame</code> to retrieve.
     * @param length the number of <code>StackFrame</code>s to retrieve.
     * @throws IncompatibleThreadStateException if the frames could not be retrieved because of the thread state when the dump was created.
     * @return a list containing the requested <code>StackFrame</code> objects.
     * @see #frames()
     */
    public List frames(int start, int length) throws IncompatibleThreadStateException {
        checkException(framesException);
        resolveFrames();

        // For example, start 2 and length 3 returns frames 2, 3 and 4, and length 0 returns an
        // empty list. A range past the end throws IndexOutOfBoundsException from get. A negative
        // length throws IllegalArgumentException from the ArrayList constructor.
        List theFrames = new ArrayList(length);
        for (int i = start; i < (start + length); ++i) {
            theFrames.add(resolvedFrames.get(i));
        }
        return theFrames;
    }

    /**
     * Returns a list of ObjectReference objects corresponding to the object monitors owned by the thread.
     *
     * @throws IncompatibleThreadStateException if the monitors could not be retrieved because of the thread state when the dump was created.
     * @see #currentContendedMonitor
     * @return a <code>List</code> of <code>ObjectReference</code> objects.
     */
    public List ownedMonitors() throws IncompatibleThreadStateException {
        checkException(ownedMonitorsException);
        resolveMonitors();
        return resolvedOwnedMonitors;
    }

    /**
     * Monitor stack depths are not captured, so this is not supported for dumped data.
     *
     * @throws UnsupportedOperationException always
     */
    public List ownedMonitorsAndFrames() throws IncompatibleThreadStateException {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * Returns the <code>ObjectReference</code> for an object monitor that this thread was trying to acquire. Returns <code>null</code> if the thread was not trying to acquire an object monitor.
     *
     * @see #status
     * @return The <code>ObjectReference</code> for the object monitor object this thread is trying to enter, or <code>null</code> if this thread is not trying to enter a monitor.
     * @exception IncompatibleThreadStateException if the monitor could not be retrieved because of the thread state when the dump was created.
     */
    public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
        checkException(currentContendedMonitor);
        // A recorded exception is rethrown by checkException. Only a null field gives a null
        // result.
        return (currentContendedMonitor != null) ? (ObjectReference) currentContendedMonitor.getReference() : null;
    }

}
