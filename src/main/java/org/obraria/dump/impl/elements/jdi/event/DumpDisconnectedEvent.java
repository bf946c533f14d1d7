/*
 * Disconnect event for a dump's machine; it adds nothing to DumpEvent.
 */
package org.obraria.dump.impl.elements.jdi.event;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.VMDisconnectEvent;

public class DumpDisconnectedEvent extends DumpEvent implements VMDisconnectEvent {

	public DumpDisconnectedEvent(VirtualMachine vm) {
		super(vm);
	}

}
