package org.obraria.dump.impl.elements.jdi.event;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;

import java.util.HashSet;
import java.util.Iterator;

public class DumpEventSet extends HashSet<Event> implements EventSet, EventIterator {
	VirtualMachine vm;
	int suspendPolicy;
	Iterator currentIterator;

	public DumpEventSet(VirtualMachine vm, int suspendPolicy) {
		this.vm = vm;
		this.suspendPolicy = suspendPolicy;
	}

	public void setSuspendPolicy(int suspendPolicy) {
		this.suspendPolicy = suspendPolicy;
	}

	public int suspendPolicy() {
		return suspendPolicy;
	}

	/**
	 * Return an iterator for the events in this set.
	 *
	 * @return a {@link EventIterator} for these events.
	 */
	public EventIterator eventIterator() {
		currentIterator = this.iterator();
		return this;
	}

	// ***** BEGIN EventIterator Interface ***** 
	public void resume() {
		// Resuming a dump is a no-op
	}

	public Event nextEvent() {
		return (Event)currentIterator.next();
	}

	public boolean hasNext() {
		return currentIterator.hasNext();
	}

	public Event next() {
		return (Event)currentIterator.next();
	}

	public void remove() {
		currentIterator.remove();
	}

	// ***** END EventIterator Interface ***** 
	/**
	 * Returns the {@link VirtualMachine} associated with
	 * this set of events.
	 *
	 * @return the VirtualMachine associated with this
	 *         set of events.
	 */
	public VirtualMachine virtualMachine() {
		return vm;
	}


}
