/*
 * Mirrors a live JDI virtual machine inside a dump file and later answers the VirtualMachine
 * interface from that file. The dumping constructor copies the description, version, name and four
 * capability flags, and turns the thread, top-level thread group and class lists into deferred
 * references obtained from the registry. encode writes those fields and decode reads them back in
 * the same order. On the reading side the three list getters either rethrow a stored exception or
 * resolve their deferred arrays once into cached lists. Calls that would change or probe a running
 * vm mostly throw UnsupportedOperationException. dispose needs the manager set through
 * setVirtualMachineManager beforehand.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.PathSearchingVirtualMachine;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidValue;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.EventRequestManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.api.DumpVMExtras;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectLoader;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.Dumpable;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.elements.jdi.event.DumpDisconnectedEvent;
import org.obraria.dump.impl.elements.jdi.event.DumpEventQueue;
import org.obraria.dump.impl.elements.jdi.event.DumpEventSet;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;
import org.obraria.dump.impl.io.reader.DumpReaderException;

public class DumpedVirtualMachine extends DumpedMirror implements VirtualMachine, DumpVMExtras {
	
	/**
	 * Passed to registry.lookup by getSpecificDeferredReference as the lookup complexity for vm
	 * mirrors.
	 */
	public static final int COMPLEXITY = 1;
	// The last instance created by the no-argument constructor, reachable
	// from code that has no other way to get at the vm.
	public static DumpedVirtualMachine theVM = null;
	

    /**
     * The key ignores both arguments and is one fixed constant, so no data from the mirror goes
     * into the hash.
     */
    public static HashKey hash(ObjectRegistry registry,
            VirtualMachine aMirror) {
        return Dumpable.HASH_DUMPED_VIRTUAL_MACHINE;
    }

    /**
     * Chooses the dumped class by the runtime type of vm: a PathSearchingVirtualMachine is looked
     * up as DumpedPathSearchingVirtualMachine with that class's hash, any other vm as this class;
     * a null vm yields null with no lookup.
     */
    public static DeferredReference getSpecificDeferredReference(ObjectRegistry registry,
    		VirtualMachine vm) {
    	DeferredReference theReference = null;

       	if(vm != null) {
       		if(vm instanceof PathSearchingVirtualMachine) {
       			theReference = registry.lookup(
                        DumpedPathSearchingVirtualMachine.class,
                        vm,DumpedPathSearchingVirtualMachine.hash(registry,vm),COMPLEXITY);
       		} else {
       			theReference = registry.lookup(
                        DumpedVirtualMachine.class,
       					vm,hash(registry,vm),COMPLEXITY);
       		}
    	} else {
    		theReference = null;
    	}
    	return theReference;
    }

	
	public DumpedVirtualMachine() {
		theVM = this;
	}
	/**
	 * @see org.obraria.dump.impl.elements.jdi.DumpedMirror#getForwardReferences()
	 */
	public IntList getForwardReferences() {
		// Appends the three deferred arrays and their three exception references to the
		// superclass's list, in the same order that encode writes them.
		IntList fRef = super.getForwardReferences();
		fRef.add(allThreads);
		fRef.add(allThreadsException);
		fRef.add(topLevelThreadGroups);
		fRef.add(topLevelThreadGroupsException);
		fRef.add(allClasses);
		fRef.add(allClassesException);
		return fRef;
	}
	
	/**
	 * Reads everything from the live vm here; each of the three lists sits in its own try block,
	 * so a failure in one still lets the other two be captured, and the failing list is kept as a
	 * deferred exception with a null array.
	 */
	public DumpedVirtualMachine(PendingDumpTask task, ObjectRegistry aRegistry) {
		super(task,aRegistry);

		registry = aRegistry;
		VirtualMachine vm = (VirtualMachine)task.getJDIObject();
		description = vm.description();
		version     = vm.version();
		name        = vm.name();
		canGetSyntheticAttribute        = vm.canGetSyntheticAttribute();
		canGetOwnedMonitorInfo          = vm.canGetOwnedMonitorInfo();
		canGetCurrentContendedMonitor   = vm.canGetCurrentContendedMonitor(); 
		canGetMonitorInfo               = vm.canGetMonitorInfo();
		// Sum of frameCount over every thread; for example threads with 4, 0 and 7 frames give 11,
		// which is handed to DumpedStackFrame once the whole list has been walked.
		int totalStackFrames = 0;
				
		// C.F. allThreads
		try {
			List rawList = vm.allThreads();
			// Collects only the non-null lookups, so allThreads can be shorter than the live list:
			// 5 threads with one null lookup give an array of length 4.
			List tempList= new ArrayList(rawList.size());


			Iterator iterator = rawList.iterator();
			while(iterator.hasNext()) {
				ThreadReference tr = (ThreadReference)iterator.next();
				// If frameCount throws, the catch below drops the whole thread list and
				// setTotalStackFramesExpected is never called.
				totalStackFrames += tr.frameCount();
				DeferredReference dr = registry.lookup(
						DumpedThreadReference.class,
						tr,DumpedThreadReference.hash(registry,tr),ObjectRegistry.DEPTH_DEEP);
				if(dr != null) tempList.add(dr);
			}
			DumpedStackFrame.setTotalStackFramesExpected(totalStackFrames);
			allThreads = new DeferredReference[tempList.size()];
			int i = 0;
			iterator = tempList.iterator();
			while(iterator.hasNext()) {
				allThreads[i++] = (DeferredReference)iterator.next();
			}
		} catch(Exception e) {
			// The exception itself is registered and kept as a deferred reference, so a reader can
			// rethrow it later through checkRuntimeException.
			allThreadsException = registry.lookup(e);
			allThreads = null;
		}

		// C.F. topLevelThreadGroups
		try {
			List rawList = vm.topLevelThreadGroups();
			Iterator iterator = rawList.iterator();
			int size = rawList.size();
			// Unlike allThreads, the array is sized to the raw list and a null lookup result stays
			// in its slot.
			topLevelThreadGroups = new DeferredReference[size];
			int index = 0;
			while(iterator.hasNext()) {
				ThreadGroupReference tgr = (ThreadGroupReference)iterator.next();
				topLevelThreadGroups[index] = registry.lookup(
						DumpedThreadGroupReference.class,
						tgr,DumpedThreadGroupReference.hash(registry,tgr),ObjectRegistry.DEPTH_DEEP);
				++index;
			}
		} catch(Exception e) {
			topLevelThreadGroupsException = registry.lookup(e);
			topLevelThreadGroups = null;
		}

		// C.F. allClasses
		try {
			List rawList = vm.allClasses();
			Iterator iterator = rawList.iterator();
			int index = 0;
			allClasses = new DeferredReference[rawList.size()];
			while(iterator.hasNext()) {
				// Each class goes through DumpedReferenceType.getSpecificDeferredReference rather
				// than a lookup of one fixed class.
				allClasses[index++] = DumpedReferenceType.getSpecificDeferredReference(registry,(ReferenceType)iterator.next());
			}
		} catch(Exception e) {
			// Only this list prints its exception as well as recording it.
			e.printStackTrace();
			allClassesException = registry.lookup(e);
			allClasses = null;
		}
	}
	/**
	 * @see org.obraria.dump.impl.elements.Dumpable#encode(org.obraria.dump.impl.io.BinaryEncoder)
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		// Superclass fields come first; the order of the writes below must match decode exactly,
		// or every later field is read misaligned.
		super.encode(encoder);
		encoder.writeDeferredReferenceArray(allThreads);
		encoder.writeDeferredReference(allThreadsException);
		encoder.writeDeferredReferenceArray(topLevelThreadGroups);
		encoder.writeDeferredReference(topLevelThreadGroupsException);
		encoder.writeDeferredReferenceArray(allClasses);
		encoder.writeDeferredReference(allClassesException);
		encoder.writeUTF(description);
		encoder.writeUTF(version);
		encoder.writeUTF(name);
		encoder.writeBoolean(canGetSyntheticAttribute);
		encoder.writeBoolean(canGetOwnedMonitorInfo);
		encoder.writeBoolean(canGetCurrentContendedMonitor);
		encoder.writeBoolean(canGetMonitorInfo);
	}
	/**
	 * @see org.obraria.dump.impl.elements.Dumpable#decode(org.obraria.dump.impl.io.BinaryDecoder)
	 */
	public void decode(BinaryDecoder encoder) throws IOException {
		// Reads in exactly the order encode writes: superclass, three array and exception pairs,
		// three strings, then four booleans.
		super.decode(encoder);
		allThreads = encoder.readDeferredReferenceArray();
		allThreadsException = encoder.readDeferredReference();
		topLevelThreadGroups = encoder.readDeferredReferenceArray();
		topLevelThreadGroupsException = encoder.readDeferredReference();
		allClasses = encoder.readDeferredReferenceArray();
		allClassesException = encoder.readDeferredReference();
		description = encoder.readUTF();
		version = encoder.readUTF();
		name = encoder.readUTF();
		canGetSyntheticAttribute = encoder.readBoolean();
		canGetOwnedMonitorInfo = encoder.readBoolean();
		canGetCurrentContendedMonitor = encoder.readBoolean();
		canGetMonitorInfo = encoder.readBoolean();
	}
	/**
	 * @see org.obraria.dump.impl.elements.Encodable#getClassIdentifier()
	 */
	public byte getClassIdentifier() {
		// Identifier byte that tags this class in the stream; the void type and void value below
		// use 44 and 45.
		return 43;
	}
	
	/**
	 * Runs at most once: after resolving, the array is set to null, so the next call skips the
	 * work and allThreads() returns the cached list; a stored exception prevents resolving
	 * altogether.
	 */
	private void resolveAllThreads() {
		if(allThreads != null && allThreadsException == null) {
			resolvedAllThreads = new ArrayList(allThreads.length);
			resolve(allThreads,resolvedAllThreads);
			allThreads = null;
		}
	}
	
	/**
	 * Same one-time pattern as resolveAllThreads, filling resolvedTopLevelThreadGroups.
	 */
	private void resolveTopLevelThreadGroups() {
		if(topLevelThreadGroups != null && topLevelThreadGroupsException == null) {
			resolvedTopLevelThreadGroups = new ArrayList(topLevelThreadGroups.length);
			resolve(topLevelThreadGroups,resolvedTopLevelThreadGroups);
			topLevelThreadGroups = null; // gc
		}
	}
	
	/**
	 * Same one-time pattern as resolveAllThreads, filling resolvedAllClasses.
	 */
	private void resolveAllClasses() {
		if(allClasses != null && allClassesException == null) {
			resolvedAllClasses = new ArrayList(allClasses.length);
			resolve(allClasses,resolvedAllClasses);
			allClasses = null;
		}
	}
	
	// non-interface methods
	public void setVirtualMachineManager(DumpVirtualMachineManager vmManager) {
		// Must be called before dispose, which calls removeConnected on this manager.
		this.vmManager = vmManager;
	}
	/**
	 * @see org.obraria.dump.api.DumpVMExtras#getMeta()
	 */
	public DumpMeta getMeta() throws DumpReaderException, IOException {
		// Object identifier 0 in the loader is read as the dump's DumpMeta.
		return (DumpMeta)ObjectLoader.getLoader().load(0);
	}
	/**
	 * @see org.obraria.dump.api.DumpVMExtras#read(int)
	 */
	public Object read(int identifier) throws DumpReaderException, IOException {
		// Loads any dumped object by identifier through the shared loader.
		return ObjectLoader.getLoader().load(identifier);
	}
	/**
	 * @see org.obraria.dump.api.DumpVMExtras#getIdentifier(java.lang.Object)
	 */
	public int getIdentifier(Object candidate) {
		// Casts without checking, so an object that is not a DumpedMirror causes a
		// ClassCastException.
		return ((DumpedMirror)candidate).gid;
	}
	
	public boolean isMinimal(ReferenceType referenceType) {
		// True only when the runtime class is one of the six minimal dumped types listed.
		return referenceType instanceof DumpedMinimalClassType
		 || referenceType instanceof DumpedMinimalInterfaceType
		 || referenceType instanceof DumpedMinimalStackFrame
		 || referenceType instanceof DumpedMinimalStringReference
		 || referenceType instanceof DumpedMinimalThreadReference
		 || referenceType instanceof DumpedMinimalArrayType;
	}
	// interface VirtualMachine
	public List classesByName(String s) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	/**
	 * The stored exception is checked first, then the deferred array is resolved on the first
	 * call.
	 */
	public List allClasses    () {
		checkRuntimeException(allClassesException);
		resolveAllClasses();
		return resolvedAllClasses;
	}
	public List allThreads    () {
		checkRuntimeException(allThreadsException);
		resolveAllThreads();
		return resolvedAllThreads;
	}
	/**
	 * Does nothing, since the dump cannot change state.
	 */
	public void suspend() {
		 // reading vm does not change state
	}	
	public void resume() {
		 // reading vm does not change state
		
	}	
	public List topLevelThreadGroups() {
		checkRuntimeException(topLevelThreadGroupsException);
		resolveTopLevelThreadGroups();
		return resolvedTopLevelThreadGroups;
	}
	/**
	 * Synchronized so concurrent first callers get the same queue; dispose only signals a queue
	 * created here.
	 */
	public synchronized EventQueue eventQueue() {
		if(eventQueue == null) {
			eventQueue = new DumpEventQueue(this);
		}
		return eventQueue;
	}
	public EventRequestManager eventRequestManager() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public BooleanValue mirrorOf(boolean b) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public ByteValue mirrorOf(byte b) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public CharValue mirrorOf(char c) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public ShortValue mirrorOf(short s) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public IntegerValue mirrorOf(int i) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public LongValue mirrorOf(long l) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public FloatValue mirrorOf(float f) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public DoubleValue mirrorOf(double d) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public StringReference mirrorOf(String s) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public VoidValue mirrorOfVoid() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public void    setDefaultStratum(String stratumID) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public String  getDefaultStratum() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public void redefineClasses(Map classToBytes) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canRedefineClasses() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canRequestVMDeathEvent() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canGetSourceDebugExtension() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canUnrestrictedlyRedefineClasses() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canPopFrames() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canUseInstanceFilters() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canAddMethod() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canBeModified() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canForceEarlyReturn() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canGetClassFileVersion() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canGetConstantPool() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canGetInstanceInfo() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canGetMethodReturnValues() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canGetMonitorFrameInfo() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canRequestMonitorEvents() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public boolean canUseSourceNameFilters() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	public long[] instanceCounts(List refTypes) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	/**
	 * There is no process behind a dumped vm, so this is always null.
	 */
	public Process process() {
		return null;
	}
	/**
	 * The disconnected event is enqueued before disconnect so queue readers receive it; loader
	 * reset errors are only printed, so removeConnected still runs, and a manager that was never
	 * set makes that call throw NullPointerException.
	 */
	public void dispose() {
		if (eventQueue != null) {
			DumpDisconnectedEvent event = new DumpDisconnectedEvent(this);
			DumpEventSet eventSet       = new DumpEventSet(this,0);
			eventSet.add(event);
			eventQueue.enqueue(eventSet);
			eventQueue.disconnect();
		}
		try {
			ObjectLoader.resetLoader();
		} catch (Exception e) {
			System.err.println("Error closing dump file");
			e.printStackTrace();
		}
		vmManager.removeConnected(this);
	}
	public void exit(int value) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	/**
	 * Fixed to false for a dumped vm rather than taken from the live vm.
	 */
	public boolean canWatchFieldModification() {
		return false;
	}
	public boolean canWatchFieldAccess() {
		return false;
	}
	public boolean canGetBytecodes() {
		return false;
	}
	/**
	 * Returns the flag copied from the live vm at dump time or read back by decode.
	 */
	public boolean canGetSyntheticAttribute() {
		return canGetSyntheticAttribute;
	}		
	public boolean canGetOwnedMonitorInfo() {
		return canGetOwnedMonitorInfo;
	}
	public boolean canGetCurrentContendedMonitor() {
		return canGetCurrentContendedMonitor;
	}
	public boolean canGetMonitorInfo() {
		return canGetMonitorInfo;
	}
	public String description() {
		return description;
	}						
	public String version() {
		return version;
	}						
	public String name() {
		return name;
	}						
	public void setDebugTraceMode( int i) {
		// no tracing for a dumped vm
	}
	// data
	private String   description                    = null;
	private String   version                        = null;
	private String   name                           = null;	
	/**
	 * These four flags are the only capabilities taken from the live vm; the other capability
	 * queries are fixed or unsupported.
	 */
	private boolean  canGetSyntheticAttribute;
	private boolean  canGetOwnedMonitorInfo;
	private boolean canGetCurrentContendedMonitor;
	private boolean canGetMonitorInfo;
	
	// Mirrored objects
	private DeferredReference[] allThreads;
	/**
	 * Filled lazily by resolveAllThreads; not written by encode.
	 */
	private transient List resolvedAllThreads;
	/**
	 * Non-null only when reading the thread list failed, in which case allThreads is null.
	 */
	private DeferredReference allThreadsException;
	// Mirrored objects
	private DeferredReference[] topLevelThreadGroups;
	/**
	 * Filled lazily by resolveTopLevelThreadGroups; not written by encode.
	 */
	private transient List resolvedTopLevelThreadGroups;
	private DeferredReference topLevelThreadGroupsException;
	// Mirrored objects
	private DeferredReference[] allClasses;
	/**
	 * Filled lazily by resolveAllClasses; not written by encode.
	 */
	private transient List resolvedAllClasses;
	private DeferredReference allClassesException;

	// non-dumped objects
	private transient DumpVirtualMachineManager vmManager;
	/**
	 * Stays null until eventQueue() is first called.
	 */
	private transient DumpEventQueue eventQueue;
	
	// registry given to the dumping constructor
	private transient ObjectRegistry registry;

}
