/*
 * Root of the dumped JDI mirror hierarchy: it holds JDI objects captured from a live VM, encoded
 * into a dump and later decoded to answer JDI queries offline. The static hash picks a per-type
 * key function by the mirror's JDI interface. Subclasses extend the instance methods:
 * getForwardReferences, encode and decode start from this class's empty versions and add their own
 * data, and getClassIdentifier tags the concrete class. When a captured exception was stored where
 * a value belongs, the resolve helpers and checkRuntimeException turn the deferred references back
 * into live objects or rethrow that exception.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.InconsistentDebugInfoException;
import com.sun.jdi.InternalException;
import com.sun.jdi.InvalidCodeIndexException;
import com.sun.jdi.InvalidLineNumberException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Mirror;
import com.sun.jdi.NativeMethodException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Type;
import com.sun.jdi.TypeComponent;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VMMismatchException;
import com.sun.jdi.VMOutOfMemoryException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.Dumpable;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;
import org.obraria.dump.impl.io.writer.DumpWriter;
import org.obraria.dump.impl.io.writer.DumpWriterException;

public class DumpedMirror implements Mirror, Dumpable {

    public static boolean INCLUDE_LINE_LOCATION_OBJECTS = false;

    public static final int COMPLEXITY= 1;

    /**
     * Dispatches on the mirror's JDI subinterface in the order written and returns that class's
     * key. LocalVariable, StackFrame and null print the stack and end the process. A mirror
     * matching none of the interfaces prints a message and gets HashKey.EMPTY_HASHKEY.
     */
    public static HashKey hash(ObjectRegistry registry, Mirror aMirror) {
        if (aMirror != null) {
            if (aMirror instanceof LocalVariable) {
                Thread.dumpStack();
                System.exit(1);
            } else if (aMirror instanceof Location) {
                return DumpedLocation.hash(registry, (Location)aMirror);
            } else if (aMirror instanceof StackFrame) {
                Thread.dumpStack();
                System.exit(1);
            } else if (aMirror instanceof Type) {
                return DumpedType.hash(registry, (Type)aMirror);
            } else if (aMirror instanceof TypeComponent) {
                return DumpedTypeComponent.hash(registry, (TypeComponent)aMirror);
            } else if (aMirror instanceof Value) {
                return DumpedValue.hash(registry, (Value)aMirror);
            } else if (aMirror instanceof VirtualMachine) {
                return DumpedVirtualMachine.hash(registry, (VirtualMachine)aMirror);
            } else {
                System.err.println("Unable to determine hash for DumpedMirror object?!?!?");
            }
        } else {
            Thread.dumpStack();
            System.exit(1);
        }
        return HashKey.EMPTY_HASHKEY;
    }

    /**
     * Prints the stack and ends the process on every call; subclasses declare their own static
     * variant for their JDI type, as DumpedObjectReference does.
     */
    public static DeferredReference getSpecificDeferredReference(ObjectRegistry registry, Mirror aMirror) {
        Thread.dumpStack();
        System.exit(1);
       	return null;
    }

    public int gid;


    public DumpedMirror(PendingDumpTask aTask, ObjectRegistry aRegistry) {
	
    }

    public DumpedMirror() {
	
    }

    /**
     * Subclasses take this empty list from super and append their own references to it.
     */
    public IntList getForwardReferences() {
	return new IntList();
    }

    /**
     * Writes nothing, so a subclass calls super first and must read its fields in decode in the
     * same order encode wrote them.
     */
    public void encode(BinaryEncoder encoder) throws IOException {
    }

    public void decode(BinaryDecoder encoder) throws IOException {
    }
	
    /**
     * One-byte tag naming the concrete class in the dump; each subclass returns its own, as
     * DumpedObjectReference returns 27.
     */
    public byte getClassIdentifier() {
	return 25;
    }

    /**
     * Appends the live object behind each deferred reference in order, with null for null entries,
     * so index i in resolvedList matches index i in the source.
     */
    protected void resolve(List aList, List resolvedList) {
	Iterator iterator = aList.iterator();
	while(iterator.hasNext()) {
	    DeferredReference dr = (DeferredReference)iterator.next();
	    resolvedList.add((dr == null) ? null : dr.getReference());
	}
    }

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
	Exception e;

	// A null reference, or one that does not hold an exception, returns normally. The listed JDI
	// runtime exceptions are rethrown with their own type, so callers see what the live VM raised;
	// any other exception is wrapped in a RuntimeException.
	if (per != null) {
	    if (per instanceof DeferredExceptionReference) {
		e = ((DeferredExceptionReference)per).getException();
		if (e != null) {
		    if (e instanceof ObjectCollectedException) {
			throw (ObjectCollectedException)e;
		    } else if (e instanceof ClassNotPreparedException) {
			throw (ClassNotPreparedException)e;
		    } else if (e instanceof VMMismatchException) {
			throw (VMMismatchException)e;
		    } else if (e instanceof InconsistentDebugInfoException) {
			throw (InconsistentDebugInfoException)e;
		    } else if (e instanceof InternalException) {
			throw (InternalException)e;
		    } else if (e instanceof InvalidCodeIndexException) {
			throw (InvalidCodeIndexException)e;
		    } else if (e instanceof InvalidLineNumberException) {	
			throw (InvalidLineNumberException)e;
		    } else if (e instanceof InvalidStackFrameException) {
			throw (InvalidStackFrameException)e;	
		    } else if (e instanceof NativeMethodException) {
			throw (NativeMethodException)e;
		    } else if (e instanceof VMDisconnectedException) {
			throw (VMDisconnectedException)e;
		    } else if (e instanceof VMOutOfMemoryException) {
			throw (VMOutOfMemoryException)e;
		    } else {
			throw new RuntimeException("Unknown exception: "+e);
		    }
		} else {
		    // The slot was marked as an exception but holds none.
		    throw new RuntimeException("Unable to obtain exception from DeferredExceptionReference object.");
		}
	    }
	}
    }

    public void dump(DumpWriter aDump, int gid) throws IOException, DumpWriterException
    {
	// The record is written under the gid argument rather than under the gid field.
	aDump.write(gid, this);
    }
    
    /**
     * Every dumped mirror reports the single VM held in DumpedVirtualMachine.theVM instead of
     * keeping its own.
     */
    public VirtualMachine virtualMachine() {
	return DumpedVirtualMachine.theVM;
    }

}
