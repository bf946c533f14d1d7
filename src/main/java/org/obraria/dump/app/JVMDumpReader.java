/*
 * Command-line check that opens one raw dump file, points the shared ObjectLoader at its reader,
 * loads the meta entry and the VM entry by their fixed identifiers, and prints the dump's
 * description. main reads its arguments as a small state machine and stops with the usage message
 * on anything unexpected. The constructor must run before getMeta or getVM, since both load
 * through the loader it sets.
 */
package org.obraria.dump.app;

import com.sun.jdi.VirtualMachine;

import java.io.IOException;

import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.impl.ObjectLoader;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.io.reader.DumpReader;
import org.obraria.dump.impl.io.reader.DumpReaderException;
import org.obraria.dump.impl.io.reader.rawstream.RawDumpReader;

/**
 * A quick standalone just for testing it's working.
 */
public final class JVMDumpReader {

    /**
     * Usage out to a user.
     */
    public static void useMessage() {
	// useMessage exits with -1, so no caller continues past it.
	System.out.println("Useage: java JVMDumpReader -input aFileName ");
	System.exit(-1);
    }

    /**
     * Something to do stuff...
     */
    public static void main(String[] args) {

	// FSM_NEXT expects a flag; FSM_FILE expects the file name that follows "-input".
	final int FSM_NEXT = -2;
	final int FSM_DONE = -1;
	final int FSM_FILE = 1;

	String dumpFile = null;

	DumpReader reader = null;

	// The FSM parsing...
	int fsm = FSM_NEXT;
	// Example: "-input a.dump" moves to FSM_FILE, then stores "a.dump"; a trailing "-input" with
	// no name leaves dumpFile null and ends in the usage message.
	for (int i = 0; i < args.length; i++) {
	    if (fsm == FSM_NEXT) {
		String key = args[i];
		if (key.equals("-input")) {
		    fsm = FSM_FILE;
		} else {
		    useMessage();
		}
	    } else {
		switch (fsm) {
		    case FSM_FILE:
			dumpFile = args[i];
			fsm = FSM_NEXT;
			break;
		    default:
			useMessage();
			break;
		}
	    }
	}

	// Check and populate...
	if (dumpFile == null) {
	    useMessage();
	} else {

	    // Create a reader opening a stream...
	    try {
		reader = new RawDumpReader(dumpFile);
		// A failed open exits the process, so past this block the reader is open.
		reader.open();
	    } catch (Exception e) {
		System.err.println("Exception opening reader?");
		e.printStackTrace();
		System.exit(-1);
	    }

	}

	// do stuff...
	JVMDumpReader dumpReader = new JVMDumpReader(reader);
	try {
	    DumpMeta meta = dumpReader.getMeta();
	    // The VM is loaded but its result is not kept.
	    dumpReader.getVM();
	    System.out.println(meta.getDescription());
	} 
	catch (DumpReaderException e) {
	    System.out.println(new StringBuffer().append("DumpReaderException: ").append(e.getMessage()).toString());
	} 
	catch (IOException e) {
	    System.out.println(new StringBuffer().append("IOException: ").append(e.getMessage()).toString());
	}
    }

    private VirtualMachine vm = null;

    private DumpReader reader = null;

    private JVMDumpReader(DumpReader reader) {
	// Store this...
	this.reader = reader;
	// The loader is static, so every later load in the process reads from this reader.
	ObjectLoader.setReader(reader);
    }

    /**
     * Read the meta information from dump output.
     */
    DumpMeta getMeta() throws DumpReaderException, IOException {
	return (DumpMeta) ObjectLoader.getLoader().load(DumpMeta.META_IDENTIFIER);
    }

    /**
     * Read the VM from dump output.
     */
    VirtualMachine getVM() throws DumpReaderException, IOException {
	return (VirtualMachine) ObjectLoader.getLoader().load(ObjectRegistry.GID_VM_IDENTIFIER);
    }
}
