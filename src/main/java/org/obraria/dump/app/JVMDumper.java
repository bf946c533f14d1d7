/*
 * Attaches to a running JVM through the JDI socket-attach connector, suspends it, and has an
 * ObjectRegistry write what it finds through a RawDumpWriter to the dump file. dump() opens the
 * writer, connects, halts and walks the VM, then closes the writer and disconnects. While
 * attached, a daemon thread empties the target's event queue until disconnect() stops it.
 * Stack-frame listeners are registered on DumpedStackFrame itself, not on this instance.
 */
package org.obraria.dump.app;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.event.EventQueue;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.obraria.dump.api.StackFrameDumpedListener;
import org.obraria.dump.app.util.DumpGui;
import org.obraria.dump.impl.ConnectorNotAvailableException;
import org.obraria.dump.impl.DumperException;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.elements.jdi.DumpedStackFrame;
import org.obraria.dump.impl.io.writer.DumpWriter;
import org.obraria.dump.impl.io.writer.DumpWriterException;
import org.obraria.dump.impl.io.writer.rawstream.RawDumpWriter;

public final class JVMDumper {

  /**
   * Drains the attached VM's event queue on its own thread. remove() blocks until an event
   * arrives, so stopping the thread needs both snap() and an interrupt.
   */
  static class EventReaperThread extends Thread {
    EventQueue eq;
    boolean done;

    EventReaperThread(EventQueue eq) {
      done = false;
      this.eq = eq;
    }

    /**
     * Only sets the stop flag. The loop notices it once the current blocking remove() returns,
     * which is why disconnect() follows this with interrupt().
     */
    void snap() {
      done = true;
    }

    @Override
    public void run() {
      // drain the event queue until snapped
      while (!done) {
        try {
          // Events are taken and discarded. An interrupt is swallowed and the loop rechecks done.
          eq.remove();
        } catch (InterruptedException exc) {
        }
      }
    }
  }

  static final String CONNECTOR_NAME = "com.sun.jdi.SocketAttach";
  /**
   * Upper bound in milliseconds on how long halt() polls for threads to report as suspended before
   * it carries on anyway.
   */
  static final int SUSPEND_WAIT_MSEC = 7000;

  private VirtualMachine vm = null;
  private Connector connector = null;
  private VirtualMachineManager vmManager = null;

  private ObjectRegistry registry = null;
  private DumpWriter writer = null;
  private String host = null;
  private int port = -1;
  private EventReaperThread eventReaper;
  private DumpGui dumpGui;

  public JVMDumper(String host,
      int port,
      File dumpFile,
      Properties properties,
      boolean gui)
      throws IOException

  {
    this.host = host;
    this.port = port;

    this.writer = new RawDumpWriter();
    // The canonical path is resolved here, so an unresolvable dump file fails construction with
    // IOException before any attach.
    writer.setFileName(dumpFile.getCanonicalPath());
    registry = new ObjectRegistry(writer, properties);

    vmManager = Bootstrap.virtualMachineManager();

    if (gui) {
      dumpGui = new DumpGui(dumpFile, this);
    }

  }

  public int getEntityCount() {
    return registry.getEntityCount();
  }

  public void addStackFrameDumpedListener(
      StackFrameDumpedListener listener) {
    // Static registration: the listener stays registered on DumpedStackFrame until it is removed,
    // whichever dumper added it.
    DumpedStackFrame.addStackFrameDumpedListener(listener);
  }

  public void removeStackFrameDumpedListener(
      StackFrameDumpedListener listener) {
    DumpedStackFrame.removeStackFrameDumpedListener(listener);
  }

  public void cancel() {
    registry.cancel();
  }

  /**
   * Order matters: the writer is open before the registry writes, the VM is suspended before it is
   * walked, and the writer is closed before the VM is released, also when the dump fails.
   */
  public void dump()
      throws IOException, DumpWriterException, ConnectorNotAvailableException,
      IllegalConnectorArgumentsException, DumperException {

    writer.open();

    try {
      connect(host, port);
      halt();
      registry.dump(vm);
    } finally {
      try {
        writer.close();
      } finally {
        // The nested finally releases the VM even when closing the writer throws.
        disconnect();
      }
    }
  }

  private void connect(String host, int port)
      throws ConnectorNotAvailableException, IOException,
      IllegalConnectorArgumentsException {

    if (this.connector != null) {
      disconnect();
    }

    // Stops at the first connector whose name matches. If none matches, connector stays null and
    // the last else throws.
    for (
        Iterator availableConnectors = vmManager.allConnectors().iterator();
        this.connector == null && availableConnectors.hasNext();) {
      Connector aConnector = (Connector) availableConnectors.next();
      if (aConnector.name().equals(CONNECTOR_NAME)) {
        this.connector = aConnector;
      }
    }

    if (this.connector != null) {
      // Only hostname and port are set; every other argument keeps the connector's default. If
      // either key is absent, ConnectorNotAvailableException is thrown.
      Map connectorArguments = this.connector.defaultArguments();
      Connector.StringArgument csa = (Connector.StringArgument) connectorArguments.get("hostname");
      if (csa != null) {
        csa.setValue(host);
        Connector.IntegerArgument cia = (Connector.IntegerArgument) connectorArguments.get("port");
        if (cia != null) {
          cia.setValue(port);
          this.vm = ((AttachingConnector) this.connector).attach(connectorArguments);
          // need to destroy the eventReader during disconnect
          eventReaper = new EventReaperThread(this.vm.eventQueue());
          // Daemon, so a reaper that is never stopped cannot keep this process alive.
          eventReaper.setDaemon(true);
          eventReaper.start();
        } else
          throw new ConnectorNotAvailableException("JVMDumper.connect() Argument list looked bad.");
      } else
        throw new ConnectorNotAvailableException("JVMDumper.connect() Argument list looked bad.");
    } else
      throw new ConnectorNotAvailableException("JVMDumper.connect() Unable to locate connector com.sun.jdi.SocketAttach");
  }

  private void disconnect() {
    if (eventReaper != null) {
      try {
        // The flag is set before the interrupt so that the woken loop sees done and exits instead
        // of blocking again.
        eventReaper.snap();
        eventReaper.interrupt();
        eventReaper = null;
      } catch (Exception exc) {
      }
    }

    // vm is null when the attach failed.
    if (this.vm != null)
      this.vm.dispose();
    this.vm = null;
    this.connector = null;
  }

  private void halt() {
    // suspend() asks every thread to stop; the loop below checks that they report it.
    this.vm.suspend();

    boolean mustWait = true;
    long waitBegins = System.currentTimeMillis();

    while (mustWait) {
      // make sure threads other that the system threads are suspended...
      Iterator threads = this.vm.allThreads().iterator();
      mustWait = false;
      while (!mustWait && threads.hasNext()) {
        ThreadReference tr = (ThreadReference) threads.next();
        // Threads in a group named System, in any case, are ignored. Any other thread with suspend
        // count zero keeps the wait going. With checks about one second apart, the wait gives up
        // on the first check after 7000 ms, roughly the eighth.
        if (!tr.threadGroup().name().equalsIgnoreCase("System") && tr.suspendCount() == 0) {
          mustWait = true;
        }
      }

      if (mustWait) {

        if ((System.currentTimeMillis() - waitBegins) > SUSPEND_WAIT_MSEC) {
          mustWait = false; // give up...
        } else {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ie) {
          }
        }
      }
    }
  }

}
