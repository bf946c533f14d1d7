package org.obraria.dump.impl.elements.jdi.event;

import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;

import java.util.ArrayList;
import java.util.List;

public class DumpEventQueue implements EventQueue {
	VirtualMachine vm;
	List pendingEvents = new ArrayList(2);
	boolean disconnected;

	public DumpEventQueue(VirtualMachine vm) {
		this.vm = vm;
	}

	public synchronized void enqueue(EventSet set) {
		pendingEvents.add(set);
		if (pendingEvents.size() == 1)
			notifyAll();
	}

	public synchronized void disconnect() {
		disconnected = true;
		if (pendingEvents.isEmpty())
			notifyAll();
	}

	/**
	 * Removes the first event set from this queue.
	 * The call will block if no events are immediately available.
	 *
	 * @throws InterruptedException if another thread has
	 * interrupted this thread.
	 * @throws VMDisconnectedException if virtual machine
	 * is disconnected or disconnection happens while
	 * this method is in progress.
	 */
	public EventSet remove()
		throws InterruptedException {

		return remove(0);
	}

	/**
	 * Removes the first event set from this queue.
	 * The <code>timeout</code> is ignored; the call blocks
	 * until an event set is available or the queue is disconnected.
	 *
	 * @throws InterruptedException if another thread has
	 * interrupted this thread.
	 * @throws VMDisconnectedException if virtual machine
	 * is disconnected or disconnection happens while
	 * this method is in progress.
	 */
	public synchronized EventSet remove(long timeout)
		throws InterruptedException {

		while (!disconnected && pendingEvents.isEmpty()) {
			wait();
		}

		if (!pendingEvents.isEmpty()) {
			EventSet set = (EventSet)pendingEvents.get(0);
			pendingEvents.remove(0);
			return set;
		} else if (disconnected) {
			throw new VMDisconnectedException("Dump has been closed");
		} else {
			return null;
		}
	}

	/**
	 * Provides access to the target VM represented by this
	 * event queue.
	 *
	 * @return the {@link VirtualMachine} associated with this
	 *         EventQueue.
	 */
	public VirtualMachine virtualMachine() {
		return vm;
	}
}
