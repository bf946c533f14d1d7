/*
 * Base JDI event for a dump: it keeps the machine it was built for and reports no originating
 * request.
 */
package org.obraria.dump.impl.elements.jdi.event;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;

public class DumpEvent implements Event {
	VirtualMachine vm;

	public DumpEvent(VirtualMachine vm) {
		this.vm = vm;
	}

	public EventRequest request() {
		return null;
	}

	public VirtualMachine virtualMachine() {
		return vm;
	}

}
