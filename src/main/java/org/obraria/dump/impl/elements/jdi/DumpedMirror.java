package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.InconsistentDebugInfoException;
import com.sun.jdi.Mirror;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.VMMismatchException;
import com.sun.jdi.VirtualMachine;

import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;

/**
 * Base for dumped JDI mirrors. It holds no state of its own, so encode and decode move no bytes
 * and it reports no forward references.
 */
public class DumpedMirror implements Mirror, org.obraria.dump.impl.elements.Dumpable {

    public static boolean INCLUDE_LINE_LOCATION_OBJECTS = false;

    public static final int COMPLEXITY= 1;

    /**
     * Picks the hash by JDI interface. A null mirror, a LocalVariable or a StackFrame prints a
     * stack trace and ends the whole process. Any other unmatched mirror only logs a message and
     * gets EMPTY_HASHKEY, so all such mirrors share one key.
     */
    public static HashKey hash(ObjectRegistry registry, com.sun.jdi.Mirror aMirror) {
        if (aMirror != null) {
            if (aMirror instanceof com.sun.jdi.LocalVariable) {
                Thread.dumpStack();
                System.exit(1);
            } else if (aMirror instanceof com.sun.jdi.Location) {
                return DumpedLocation.hash(registry, (com.sun.jdi.Location)aMirror);
            } else if (aMirror instanceof com.sun.jdi.StackFrame) {
                Thread.dumpStack();
                System.exit(1);
            } else if (aMirror instanceof com.sun.jdi.Type) {
                return DumpedType.hash(registry, (com.sun.jdi.Type)aMirror);
            } else if (aMirror instanceof com.sun.jdi.TypeComponent) {
                return DumpedTypeComponent.hash(registry, (com.sun.jdi.TypeComponent)aMirror);
            } else if (aMirror instanceof com.sun.jdi.Value) {
                return DumpedValue.hash(registry, (com.sun.jdi.Value)aMirror);
            } else if (aMirror instanceof com.sun.jdi.VirtualMachine) {
                return DumpedVirtualMachine.hash(registry, (com.sun.jdi.VirtualMachine)aMirror);
            } else {
                System.err.println("Unable to determine hash for DumpedMirror object?!?!?");
            }
        } else {
            Thread.dumpStack();
            System.exit(1);
        }
        return org.obraria.dump.impl.elements.HashKey.EMPTY_HASHKEY;
    }

    /**
     * Always ends the process, and the return only satisfies the compiler. DumpedObjectReference
     * declares its own static method of this name; a call bound to this class never returns.
     */
    public static DeferredReference getSpecificDeferredReference(ObjectRegistry registry, com.sun.jdi.Mirror aMirror) {
        Thread.dumpStack();
        System.exit(1);
       	return null;
    }

    public int gid;


    public DumpedMirror(PendingDumpTask aTask, ObjectRegistry aRegistry) {
	
    }

    public DumpedMirror() {
	
    }

    public org.obraria.dump.impl.IntList getForwardReferences() {
	return new org.obraria.dump.impl.IntList();
    }

    public void encode(org.obraria.dump.impl.io.BinaryEncoder encoder) throws java.io.IOException {
    }

    public void decode(org.obraria.dump.impl.io.BinaryDecoder encoder) throws java.io.IOException {
    }
	
    public byte getClassIdentifier() {
	return 25;
    }

    /**
     * Adds each reference's target in order. A null entry stays null, so resolvedList grows by
     * exactly the size of aList and positions line up.
     */
    protected void resolve(List aList, List resolvedList) {
	Iterator iterator = aList.iterator();
	while(iterator.hasNext()) {
	    DeferredReference dr = (DeferredReference)iterator.next();
	    resolvedList.add((dr == null) ? null : dr.getReference());
	}
    }

    /**
     * Same as the List form. A null array throws NullPointerException.
     */
    protected void resolve(DeferredReference[] aList, List resolvedList) {
	for(int i=0; i<aList.length; i++) {
	    resolvedList.add((aList[i] == null) ? null : aList[i].getReference());
	}
    }

    /** 
     * Test the incoming DeferredReference to determine if there is a runtime exception that
     * should be thrown.
     */
    protected void checkRuntimeException(DeferredReference per) {
	// Only a DeferredExceptionReference causes a throw; null or any other reference returns
	// normally. The listed JDI exceptions are rethrown unchanged, and any other stored exception
	// is wrapped in a RuntimeException. A DeferredExceptionReference holding no exception is an
	// error of its own.
	Exception e;

	if (per != null) {
	    if (per instanceof org.obraria.dump.impl.DeferredExceptionReference) {
		e = ((org.obraria.dump.impl.DeferredExceptionReference)per).getException();
		if (e != null) {
		    if (e instanceof ObjectCollectedException) {
			throw (ObjectCollectedException)e;
		    } else if (e instanceof ClassNotPreparedException) {
			throw (ClassNotPreparedException)e;
		    } else if (e instanceof VMMismatchException) {
			throw (VMMismatchException)e;
		    } else if (e instanceof InconsistentDebugInfoException) {
			throw (InconsistentDebugInfoException)e;
		    } else if (e instanceof com.sun.jdi.InternalException) {
			throw (com.sun.jdi.InternalException)e;
		    } else if (e instanceof com.sun.jdi.InvalidCodeIndexException) {
			throw (com.sun.jdi.InvalidCodeIndexException)e;
		    } else if (e instanceof com.sun.jdi.InvalidLineNumberException) {	
			throw (com.sun.jdi.InvalidLineNumberException)e;
		    } else if (e instanceof com.sun.jdi.InvalidStackFrameException) {
			throw (com.sun.jdi.InvalidStackFrameException)e;	
		    } else if (e instanceof com.sun.jdi.NativeMethodException) {
			throw (com.sun.jdi.NativeMethodException)e;
		    } else if (e instanceof com.sun.jdi.VMDisconnectedException) {
			throw (com.sun.jdi.VMDisconnectedException)e;
		    } else if (e instanceof com.sun.jdi.VMOutOfMemoryException) {
			throw (com.sun.jdi.VMOutOfMemoryException)e;
		    } else {
			throw new RuntimeException("Unknown exception: "+e);
		    }
		} else {
		    throw new RuntimeException("Unable to obtain exception from DeferredExceptionReference object.");
		}
	    }
	}
    }

    public void dump(org.obraria.dump.impl.io.writer.DumpWriter aDump, int gid) throws java.io.IOException, org.obraria.dump.impl.io.writer.DumpWriterException
    {
	aDump.write(gid, this);
    }
    
    public VirtualMachine virtualMachine() {
	// Every mirror returns the same static instance.
	return DumpedVirtualMachine.theVM;
    }

}
