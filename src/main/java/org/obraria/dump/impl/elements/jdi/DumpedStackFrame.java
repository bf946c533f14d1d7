/*
 * Holds a serializable snapshot of one JDI stack frame and answers StackFrame queries from it
 * after capture. The capturing constructor turns each piece (the location, the thread, the this
 * object, and every visible variable with its value) into a DeferredReference from the
 * ObjectRegistry. When a JDI call throws, the registry's reference to that exception is stored in
 * place of the value. encode and decode write and read these fields in one fixed order. Readers
 * resolve the variable array lazily into a transient list and then drop the array. Static counters
 * and a listener list, shared by every frame, report progress each time a frame is encoded.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.NativeMethodException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obraria.dump.api.StackFrameDumpedListener;
import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedStackFrame extends DumpedMirror implements StackFrame {
	public static final int COMPLEXITY = 1;
	
	
	/**
	 * This value can either be a LocationReference or a
	 * ExceptionReference
	 */
	protected DeferredReference location;
	/**
	 * This value can either be a ThreadReferencef or
	 * ExceptionReference
	 */
	protected DeferredReference threadReference;
	/**
	 * This value can either be an ObjectReference or
	 * ExceptionReference
	 */
	protected DeferredReference thisObject;
	
	/**
	 * Array of DeferredVariables which is moved into
	 * resolvedVisibleVariables when resolveVisibleVariables() is
	 * called.
	 */
	private DeferredVariable[] visibleVariables;

	/**
	 * Transient, so it is rebuilt from visibleVariables after decode; it stays null until
	 * resolveVisibleVariables runs with a non-null array.
	 */
	private transient List resolvedVisibleVariables;
		
	/**
	 * This value will be a DeferredExceptionReference in
	 * case an exception waas throw or it wil be null in
	 * the case 'visibleVariables' contains values.
	 */
	private DeferredReference visibleVariablesException;
	
	
	/*
	 * BEGIN LISTENER SUPPORT
	 */
	/**
	 * Total number of stack frames expected to be dumped
	 */
	private static int totalStackFramesExpected;
	
	/**
	 * Keep track of the total number of stack frames dumped
	 */
	private static int totalStackFramesDumped;
	
	/**
	 * List of StackFrameDumpedListeners
	 */
	private static List listeners = new ArrayList();
	
	/**
	 * Keep track of the number of stack frames which will be dumped as a result
	 * of dumping the VM
	 */
	public static synchronized void setTotalStackFramesExpected(int total) {
		// Static and shared by all frames; this setter does not reset totalStackFramesDumped,
		// which keeps counting across calls.
		totalStackFramesExpected = total;
	}
	
	
	/**
	 * Add the specified listener to the list of listeners who need to be
	 * notified of dump progess
	 */
	public static synchronized void addStackFrameDumpedListener(StackFrameDumpedListener listener) {
		// contains uses equals, so a listener equal to one already registered is not added again
		// and is notified once per frame.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Remove the given StackFrameDumpedListener from the internal list
	 * of listeners
	 */
	public static synchronized void removeStackFrameDumpedListener(
	        StackFrameDumpedListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Call this method when object has successfully been encoded.
	 */
	private static synchronized void fireCallbacks() {
		// The count rises under the class lock before any listener runs, so listeners see a total
		// that includes this frame: the third encoded frame of an expected ten reports (3, 10).
		totalStackFramesDumped++;
		
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext()) {
			((StackFrameDumpedListener)iterator.next()).stackFrameDumped(totalStackFramesDumped, totalStackFramesExpected);
		}
	}
	/*
	 * END LISTENER SUPPORT
	 */
	
	
	
	public static HashKey hash(ObjectRegistry registry, StackFrame aMirror, int depth) {
		// Keys a frame by its thread's global id combined with the depth, so two depths on one
		// thread get different keys. The thread is looked up with DEPTH_DEEP, as the capturing
		// constructor does.
		ThreadReference tr = aMirror.thread();
		
		DeferredReference dr = registry.lookup(DumpedThreadReference.class, tr, DumpedThreadReference.hash(registry, tr), ObjectRegistry.DEPTH_DEEP);
		
		return new HashKey(ObjectRegistry.combine(dr.getGid(), depth));
	}
	
	
	public DumpedStackFrame() {
		//Serialization constructor
	}
	
	
	/**
	 * Adds every deferred reference this frame holds to those from the superclass, including the
	 * variable and value of each captured variable and the stored failures.
	 */
	public IntList getForwardReferences() {
		IntList fRef = super.getForwardReferences();
		fRef.add(location);
		fRef.add(threadReference);
		fRef.add(thisObject);
		
		if(visibleVariables!=null) {
			for(int i=0; i<visibleVariables.length; i++) {
				fRef.add(visibleVariables[i].variable);
				fRef.add(visibleVariables[i].value);
			}
		}
		fRef.add(visibleVariablesException);
		
		return fRef;
	}
	
	public DumpedStackFrame(PendingDumpTask task, ObjectRegistry registry) {
		super(task, registry);
		// Each JDI query below sits in its own try block, so one failing query replaces only its
		// own field with the registry's exception reference and the others are still captured.
		StackFrame sf = (StackFrame)(task.getJDIObject());
				
		try {
			location = DumpedLocation.getSpecificDeferredReference(registry, sf.location());
		} catch(Exception e) {
			location = registry.lookup(e);
		}
		
		try {
			ThreadReference tr = sf.thread();
			threadReference = registry.lookup(DumpedThreadReference.class, tr, DumpedThreadReference.hash(registry, tr), ObjectRegistry.DEPTH_DEEP);
		} catch(Exception e) {
			threadReference = registry.lookup(e);
		}
		
		try {
			thisObject = DumpedObjectReference.getSpecificDeferredReference(registry, sf.thisObject());
		} catch(Exception e) {
			thisObject = registry.lookup(e);
		}
		
		// If listing the variables fails, the partly filled array is dropped and only the
		// exception is kept. If reading one variable's value fails, the failure is stored for that
		// variable alone and the loop goes on.
		try {
			List variables = sf.visibleVariables();
			
			visibleVariables = new DeferredVariable[variables.size()];
			
			DeferredReference variable, value;
			LocalVariable lv;
			
			int i = 0;
			
			Iterator iterator = variables.iterator();
			while(iterator.hasNext()) {
				lv = (LocalVariable)(iterator.next());
								
				value = null;
				
				// The key for the variable includes this frame's gid. The variable is looked up
				// with DEPTH_SHALLOW, unlike the thread.
				variable = registry.lookup(DumpedLocalVariable.class, lv, DumpedLocalVariable.hash(registry, lv, task.getGid()), ObjectRegistry.DEPTH_SHALLOW);
				
				try {
					value = DumpedValue.getSpecificDeferredReference(registry, sf.getValue(lv));
				} catch(Exception e) {
					value = registry.lookup(e);
				}
				
				visibleVariables[i++] = new DeferredVariable(variable, value, lv.name());
			}				
		} catch(Exception e) {
			visibleVariablesException = registry.lookup(e);
			visibleVariables = null;
		}
	}

	/**
	 * Layout read back by decode: location, thread, this object, a variable count, then variable,
	 * value and name for each variable, then the listing failure. A failed listing writes a count
	 * of zero. fireCallbacks runs only after every write returns, so an IOException leaves the
	 * progress count unchanged.
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		super.encode(encoder);
		
		encoder.writeDeferredReference(location);
		encoder.writeDeferredReference(threadReference);
		encoder.writeDeferredReference(thisObject);
		
		if(visibleVariables != null) {
			encoder.writeInt(visibleVariables.length);
			
			for(int i=0; i<visibleVariables.length; i++) {
				encoder.writeDeferredReference(visibleVariables[i].variable);
				encoder.writeDeferredReference(visibleVariables[i].value);
				encoder.writeUTF(visibleVariables[i].name);
			}
		} else {
			encoder.writeInt(0);
		}
		
		encoder.writeDeferredReference(visibleVariablesException);
		
		fireCallbacks();
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		super.decode(decoder);
		
		location = decoder.readDeferredReference();
		threadReference = decoder.readDeferredReference();
		thisObject = decoder.readDeferredReference();
		
		int numberOfVariables = decoder.readInt();
		
		// A count of zero, as written for a failed listing, gives an empty array rather than null;
		// only a negative count leaves the array null.
		if(numberOfVariables >=0) {
			visibleVariables = new DeferredVariable[numberOfVariables];
			
			DeferredReference variable, value;
			String name;
			for(int i=0; i<numberOfVariables; i++) {
				variable = decoder.readDeferredReference();
				value = decoder.readDeferredReference();
				name = decoder.readUTF();
				visibleVariables[i] = new DeferredVariable(variable, value, name);
			}
		} else {
			visibleVariables = null;
		}
		
		visibleVariablesException = decoder.readDeferredReference();
	}
	
	public byte getClassIdentifier() { return 36; }

	
	/**
	 * Only the first call with a non-null array does work; it clears visibleVariables, so later
	 * calls return at once. An entry with no value reference gets a null resolvedValue, while its
	 * variable reference is resolved in every case.
	 */
	private final void resolveVisibleVariables() {
		//visibleVariables is null once it has been resolved
		if(visibleVariables!=null) {
			resolvedVisibleVariables = new ArrayList(visibleVariables.length);
			DeferredVariable dv;
			
			for(int i=0; i<visibleVariables.length; i++) {
				dv = visibleVariables[i];
				
				//resolve variable
				if(dv.value != null)
					dv.resolvedValue = (Value)(dv.value.getReference());
				else
					dv.resolvedValue = null;
				dv.resolvedVariable = (LocalVariable)(dv.variable.getReference());
				resolvedVisibleVariables.add(dv);
			}
			
			//release memory
			visibleVariables = null;
		}
	}
	
	/**
	 * Rethrows a stored failure with its own type, so callers see the exception the frame query
	 * gave. A null reference, or one that is not an exception reference, returns normally.
	 * InvalidStackFrameException and NativeMethodException are unchecked in JDI, so they are
	 * absent from the throws clause. Any other exception type becomes
	 * UnsupportedOperationException carrying the original message.
	 */
	private final void checkException(DeferredReference per) throws AbsentInformationException, InvalidTypeException, ClassNotLoadedException {
		if(per!=null && per instanceof DeferredExceptionReference) {
			Exception e = ((DeferredExceptionReference)(per)).getException();
			
			if(e instanceof InvalidStackFrameException)
				throw (InvalidStackFrameException)(e);
			if(e instanceof AbsentInformationException)
				throw (AbsentInformationException)(e);
			if(e instanceof InvalidTypeException)
				throw (InvalidTypeException)(e);
			if(e instanceof ClassNotLoadedException)
				throw (ClassNotLoadedException)(e);
			if(e instanceof NativeMethodException)
				throw (NativeMethodException)(e);
			
			throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
		}
	}
	
	
	
	
	
	/**
	 * The stored reference goes through checkRuntimeException before it is resolved. A null
	 * reference yields null; thread() and thisObject() follow the same pattern.
	 */
	public Location location() {
		checkRuntimeException(location);
		return (location!=null ? (Location)(location.getReference()) : null);
	}

	public ThreadReference thread() {
		checkRuntimeException(threadReference);
		return (threadReference!=null ? (ThreadReference)(threadReference.getReference()) : null);
	}

	public ObjectReference thisObject() {
		checkRuntimeException(thisObject);
		return (thisObject!=null ? (ObjectReference)(thisObject.getReference()) : null);
	}

	/**
	 * Only AbsentInformationException and the unchecked types reach the caller; the two other
	 * checked types are printed to standard error and the method goes on. Each call builds a new
	 * list of the resolved LocalVariables in captured order, so changing the list leaves the frame
	 * as it was.
	 */
	public List visibleVariables() throws AbsentInformationException {
		try {
			checkException(visibleVariablesException);
		} catch(InvalidTypeException e) {
			System.err.println("Completely unexpected exception!");
			e.printStackTrace();
		} catch(ClassNotLoadedException e) {
			System.err.println("Completely unexpected exception!");
			e.printStackTrace();
		}
		
		resolveVisibleVariables();
		
		List aList = new ArrayList(resolvedVisibleVariables.size());
		
		Iterator iterator = resolvedVisibleVariables.iterator();
		while(iterator.hasNext()) {
			aList.add(((DeferredVariable)(iterator.next())).resolvedVariable);
		}
		
		return aList;
	}

	/**
	 * Matches by each resolved variable's own name. The first match wins, and an unknown name
	 * gives null rather than an exception.
	 */
	public LocalVariable visibleVariableByName(String name) throws AbsentInformationException {
		// Throws what the listing failed with, as visibleVariables does.
		visibleVariables();
		// visibleVariables has already resolved the entries, so this call returns at once.
		resolveVisibleVariables();
		LocalVariable theVariable = null;
		
		for(int i=0; i<resolvedVisibleVariables.size(); i++) {
			DeferredVariable dlv = (DeferredVariable)(resolvedVisibleVariables.get(i));
			if(name.equals(dlv.resolvedVariable.name())) {
				return dlv.resolvedVariable;
			}
		}
		return null;
	}

	/**
	 * Matches by name, not identity, so any LocalVariable whose name equals a captured one gets
	 * that entry's value. The value is null when no value reference was stored. A name that was
	 * not captured throws IllegalArgumentException.
	 */
	public Value getValue(LocalVariable variable) {
		checkRuntimeException(visibleVariablesException);
		resolveVisibleVariables();
		Value theValue = null;
		
		Iterator iterator = resolvedVisibleVariables.iterator();
		while(iterator.hasNext()) {
			DeferredVariable dv = (DeferredVariable)(iterator.next());
			if(dv.resolvedVariable.name().equals(variable.name())) {
				return dv.resolvedValue;
			}
		}
		throw new IllegalArgumentException("Variable '" + variable.name() + "' is not visible to this stack frame");
	}

	/**
	 * The values of the visible variables that are arguments, in their captured order.
	 */
	public List getArgumentValues() {
		checkRuntimeException(visibleVariablesException);
		resolveVisibleVariables();
		List values = new ArrayList();
		
		Iterator iterator = resolvedVisibleVariables.iterator();
		while(iterator.hasNext()) {
			DeferredVariable dv = (DeferredVariable)(iterator.next());
			// Entries keep the captured order, and a captured null value is added as null.
			if(dv.resolvedVariable.isArgument()) {
				values.add(dv.resolvedValue);
			}
		}
		return values;
	}

	/**
	 * Each key goes through getValue, so a single variable not visible to this frame throws and no
	 * map is returned. Keys that are equal under LocalVariable.equals collapse into one entry.
	 */
	public Map getValues(List variables) {
		Map mapping = new HashMap();
		
		Iterator iterator = variables.iterator();
		while(iterator.hasNext()) {
			LocalVariable key = (LocalVariable)(iterator.next());
			mapping.put(key, getValue(key));
		}
		return mapping;
	}

	/**
	 * Throws whatever the arguments are, so no captured value is changed through this method.
	 */
	public void setValue(LocalVariable variable, Value value) throws InvalidTypeException, ClassNotLoadedException {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
	
	
	/**
	 * Pairs the deferred references for one variable and its value with the name as captured. The
	 * transient resolved fields are filled by resolveVisibleVariables.
	 */
	class DeferredVariable {
		DeferredReference variable;
		DeferredReference value;
		String name;
		transient LocalVariable resolvedVariable;
		transient Value resolvedValue;
		
		/**
		 * Leaves value null, which resolveVisibleVariables turns into a null resolvedValue.
		 */
		DeferredVariable(DeferredReference variable, String name) {
			this.variable = variable;
			this.name = name;
		}
		
		DeferredVariable(DeferredReference variable, DeferredReference value, String name) {
			this.variable = variable;
			this.value = value;
			this.name = name;
		}
		
		/**
		 * Equality is by name alone, so two entries with the same name are equal even when their
		 * variable references differ.
		 */
		public boolean equals(Object obj) {
			DeferredVariable other = (DeferredVariable)obj;
			
			return name.equals(other.name);
		}
	}
}
