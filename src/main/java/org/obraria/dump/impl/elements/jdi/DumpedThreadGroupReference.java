/*
 * Holds a serializable snapshot of one JDI thread group: its name, its parent group, and the
 * threads and child groups it contains, each kept as a DeferredReference from the ObjectRegistry.
 * Each query in the capturing constructor fails on its own, and its exception reference is stored
 * next to the field it replaces. encode and decode keep one field order. The thread and
 * child-group arrays are resolved on first read into transient lists, and the arrays are then
 * dropped.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedThreadGroupReference extends DumpedObjectReference implements ThreadGroupReference {
	public static final int COMPLEXITY = 1;
	
	private String name;
	private DeferredReference nameException;
	
	/**
	 * Null for a group with no parent. On failure it holds the exception reference itself, because
	 * there is no separate failure field for the parent.
	 */
	private DeferredReference parent;
	
	private DeferredReference[] threads;
	private DeferredReference threadsException;
	/**
	 * Transient like resolvedThreadGroups, so both are rebuilt after decode and stay null until
	 * their first resolve.
	 */
	private transient List resolvedThreads;
	
	private DeferredReference[] threadGroups;
	private DeferredReference threadGroupsException;
	private transient List resolvedThreadGroups;
	
	public static HashKey hash(ObjectRegistry registry, ThreadGroupReference aMirror) {
		return DumpedObjectReference.hash(registry, aMirror);
	}
	
	
	public DumpedThreadGroupReference() {
		//Serialization constructor	
	}
		
	public IntList getForwardReferences() {
		IntList fRef = super.getForwardReferences();

		fRef.add(nameException);
		fRef.add(parent);
		fRef.add(threads);
		fRef.add(threadsException);
		fRef.add(threadGroups);
		fRef.add(threadGroupsException);
		
		return fRef;
	}

	public DumpedThreadGroupReference(PendingDumpTask task, ObjectRegistry registry) {
		super(task, registry);
		
		ThreadGroupReference tgr = (ThreadGroupReference)(task.getJDIObject());
		
		try {
			name = tgr.name();
		} catch(Exception e) {
			nameException = registry.lookup(e);
		}
		
		try {
			ThreadGroupReference realParent = tgr.parent();
			
			// A top-level group has no parent, so null is stored and parent() returns null without
			// resolving anything.
			if(realParent != null) {
				parent = registry.lookup(DumpedThreadGroupReference.class, realParent, hash(registry, realParent), ObjectRegistry.DEPTH_DEEP);
			} else {
				parent = null;
			}
		} catch(Exception e) {
			parent = registry.lookup(e);
		}
		
		try {
			List realThreads = tgr.threads();
			threads = new DeferredReference[realThreads.size()];
			
			Iterator iterator = realThreads.iterator();
			ThreadReference tr;
			
			int i=0;
			
			while(iterator.hasNext()) {
				tr = (ThreadReference)(iterator.next());
				
				threads[i++] = registry.lookup(DumpedThreadReference.class, tr, DumpedThreadReference.hash(registry, tr), ObjectRegistry.DEPTH_DEEP);
			}
		} catch(Exception e) {
			// The partly filled array is dropped, so the snapshot holds either the full thread
			// array or the failure, never a partial list; the child-group listing below works the
			// same way.
			threadsException = registry.lookup(e);
			threads = null;
		}
		
		try {
			List realThreadGroups = tgr.threadGroups();
			threadGroups = new DeferredReference[realThreadGroups.size()];
			
			Iterator iterator = realThreadGroups.iterator();
			ThreadGroupReference atgr;
					
			int i = 0;		
			while(iterator.hasNext()) {
				atgr = (ThreadGroupReference)(iterator.next());
					
				threadGroups[i++] = registry.lookup(DumpedThreadGroupReference.class, atgr, hash(registry, atgr), ObjectRegistry.DEPTH_DEEP);
			}
		} catch(Exception e) {
			threadGroupsException = registry.lookup(e);
			threadGroups = null;
		}		
	}

	/**
	 * The field order must match decode exactly: name, name failure, parent, thread array and its
	 * failure, then group array and its failure.
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		super.encode(encoder);		
		
		encoder.writeUTF(name);
		encoder.writeDeferredReference(nameException);		
		
		encoder.writeDeferredReference(parent);
		encoder.writeDeferredReferenceArray(threads);
		encoder.writeDeferredReference(threadsException);
		
		encoder.writeDeferredReferenceArray(threadGroups);
		encoder.writeDeferredReference(threadGroupsException);
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		super.decode(decoder);
		
		name = decoder.readUTF();
		nameException = decoder.readDeferredReference();
		
		parent = decoder.readDeferredReference();
		
		threads = decoder.readDeferredReferenceArray();
		threadsException = decoder.readDeferredReference();
		
		threadGroups = decoder.readDeferredReferenceArray();
		threadGroupsException = decoder.readDeferredReference();
	}
	
	public byte getClassIdentifier() { return 38; }
	
	/**
	 * Only the first call does work: the array is cleared after resolvedThreads is filled, so
	 * later calls skip it. resolveThreadGroups follows the same pattern.
	 */
	private void resolveThreads() {
		if(threads!=null && threadsException==null) {
			resolvedThreads = new ArrayList(threads.length);
			
			resolve(threads, resolvedThreads);
			
			//release memory
			threads = null;
		}
	}
	
	private void resolveThreadGroups() {
		if(threadGroups!=null && threadGroupsException==null) {
			resolvedThreadGroups = new ArrayList(threadGroups.length);
			
			resolve(threadGroups, resolvedThreadGroups);
			
			//release memory
			threadGroups = null;
		}
	}
	
	public String name() {
		checkRuntimeException(nameException);
		return name;
	}

	/**
	 * A failure stored in parent goes through checkRuntimeException before any cast.
	 */
	public ThreadGroupReference parent() {
		checkRuntimeException(parent);
		return (parent==null ? null : (ThreadGroupReference)(parent.getReference()));
	}

	/**
	 * Does nothing on the snapshot; resume is empty as well.
	 */
	public void suspend() {
	}

	public void resume() {
	}

	/**
	 * Returns the resolved list itself rather than a copy, so every call hands out the same list
	 * object; threadGroups() does the same.
	 */
	public List threads() {
		checkRuntimeException(threadsException);		
		
		resolveThreads();
		
		return resolvedThreads;
	}

	public List threadGroups() {
		checkRuntimeException(threadGroupsException);		
		
		resolveThreadGroups();
		
		return resolvedThreadGroups;
	}
}
