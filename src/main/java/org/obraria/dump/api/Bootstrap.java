package org.obraria.dump.api;

import com.sun.jdi.VirtualMachineManager;

import org.obraria.dump.impl.elements.jdi.DumpVirtualMachineManager;

/**
 * The virtual machine manager is the access point to the
 * Java(tm) Debug Interface.
 *
 */
public class Bootstrap {

    private static DumpVirtualMachineManager vmManager;

    private Bootstrap() {
    }

    /**
     * Returns the virtual machine manager associating this
     * application with its target Dump VMs.
     *
     * @return the {@link VirtualMachineManager} for this application.
     */
    public static VirtualMachineManager virtualMachineManager() {
	// Built lazily on the first call and returned on every later one; the check is unsynchronized,
	// so concurrent first calls may each build one.
	if (vmManager == null) {
	    vmManager = new DumpVirtualMachineManager();
	}
	return vmManager;

    }
}
