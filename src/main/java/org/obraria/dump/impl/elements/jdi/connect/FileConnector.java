package org.obraria.dump.impl.elements.jdi.connect;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.connect.Transport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.obraria.dump.impl.ObjectLoader;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.elements.jdi.DumpVirtualMachineManager;
import org.obraria.dump.impl.elements.jdi.DumpedVirtualMachine;
import org.obraria.dump.impl.io.reader.DumpReaderException;
import org.obraria.dump.impl.io.reader.rawstream.RawDumpReader;

/**
 * Implementation of an arguments-map driven Connector class for
 * attaching to dump files.
 */

public class FileConnector implements AttachingConnector {

	DumpVirtualMachineManager vmManager;
	HashMap defaultArguments = new HashMap();

	public FileConnector(DumpVirtualMachineManager vmManager) {
		this.vmManager = vmManager;

		MutableArgument arg = 
		    new MutableStringArgument(
		        "file",
		        "File",
		        "The name of the file containing the dump",
		        "",
		        true);
		defaultArguments.put(arg.name(), arg);
	}

	/**
	 * Attaches to a dump file.  Returns the associated
	 * virtual machine or throws an <code>IOException</code>
	 * if the attach fails.
	 *
	 * @throws IllegalConnectorArgumentsException
	 *         if <code>arguments</code> contains an invalid
	 *         argument for this Connector or if a
	 *         required argument is not specified
	 * @throws java.io.IOException.
	 */
	public VirtualMachine attach(Map arguments)
		throws IOException, IllegalConnectorArgumentsException {

		MutableStringArgument file = 
		    (MutableStringArgument)arguments.get("file");
		if (file == null)
			throw new IllegalConnectorArgumentsException("Missing argument", "file");
		String filename = file.value().trim();
		if (filename.length() == 0)
			throw new IllegalConnectorArgumentsException("No file name specified", "file");

		try {
			DumpedVirtualMachine vm = attachToDumpFile(filename);
			vm.setVirtualMachineManager(vmManager);
			vmManager.addConnected(vm);
			return vm;
		} catch (DumpReaderException e)	{
			throw new IOException("DumpReaderException: " + e.getMessage());
		}
	}

	/**
	 * Returns a string identifying this connector.
	 */
	public String name() {
		return "org.obraria.dump.jdi.FileAttach";
	}

	/**
	 * Returns a textual description of this connector.
	 */
	public String description() {
		return "Attaches to a JVM dump stored in a file";
	}

	/**
	 * Returns the transport mechanism used by this connector.
	 */
	public Transport transport() {
		return new Transport() {
			public String name() {
				return "Ravel_dump_file";
			}
		};
	}

	/**
	 * Returns the arguments for this Connector. This method
	 * returns a <code>Map</code> with the argument name,
	 * <code>Argument</code> pair for each argument supported
	 * by this connector.
	 */
	public Map defaultArguments() {
		Map defArgs = new HashMap(defaultArguments.size());
		
		for (Iterator iter = defaultArguments.entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			defArgs.put(entry.getKey(), ((MutableArgument)entry.getValue()).clone());
		}
		
		return defArgs;
	}

	DumpedVirtualMachine attachToDumpFile(String filename) throws IOException, DumpReaderException {
		if (ObjectLoader.getLoader() != null) {
			throw new IOException("A dump is already open.  Only one open dump at a time is supported.");
		}
		RawDumpReader reader = new RawDumpReader(filename);
		reader.open();

		ObjectLoader.setReader(reader);

		try {
			return (DumpedVirtualMachine)ObjectLoader.getLoader().load(ObjectRegistry.GID_VM_IDENTIFIER);
		} catch (Exception e) {
			// A file that holds no virtual machine is closed, so that another can be attached.
			ObjectLoader.resetLoader();
			throw e;
		}
	}

}
