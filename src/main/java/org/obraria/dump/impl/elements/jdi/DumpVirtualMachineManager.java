package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.spi.Connection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.obraria.dump.impl.elements.jdi.connect.FileConnector;

/**
 * The virtual machine manager for dump files. Its one connector is a FileConnector, which attaches
 * to a dump file and reports each virtual machine it opens here; disposing of that virtual machine
 * removes it again. Dumps are never launched or listened for.
 */
public class DumpVirtualMachineManager implements VirtualMachineManager {

	private FileConnector fileConnector = new FileConnector(this);
	private List connectedVirtualMachines = new ArrayList();

	public synchronized void addConnected(VirtualMachine vm) {
		connectedVirtualMachines.add(vm);
	}

	public synchronized void removeConnected(VirtualMachine vm) {
		connectedVirtualMachines.remove(vm);
	}

	public synchronized List connectedVirtualMachines() {
		return new ArrayList(connectedVirtualMachines);
	}

	public List allConnectors() {
		return Collections.singletonList(fileConnector);
	}

	public List attachingConnectors() {
		return Collections.singletonList(fileConnector);
	}

	/**
	 * The default connector is a launching one, and a dump cannot be launched.
	 */
	public LaunchingConnector defaultConnector() {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public List launchingConnectors() {
		return Collections.EMPTY_LIST;
	}

	public List listeningConnectors() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * The dumped mirrors implement the JDI interfaces of the running JDK.
	 */
	public int majorInterfaceVersion() {
		return com.sun.jdi.Bootstrap.virtualMachineManager().majorInterfaceVersion();
	}

	public int minorInterfaceVersion() {
		return com.sun.jdi.Bootstrap.virtualMachineManager().minorInterfaceVersion();
	}

	public VirtualMachine createVirtualMachine(Connection connection, Process process) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public VirtualMachine createVirtualMachine(Connection connection) {
		throw new UnsupportedOperationException("Operation not supported in this context");
	}
}
