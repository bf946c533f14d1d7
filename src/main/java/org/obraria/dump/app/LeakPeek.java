/*
 * Repeatedly samples a running JVM over a JDI socket attach. Each cycle suspends it, lets a
 * PeekObjectRegistry inspect it with the current accumulation threshold, resumes it, and sleeps
 * for interval minutes. start() runs this loop on the calling thread until terminate() is called
 * from another thread, and disconnects afterwards. The setters and resetTimeZero() change fields
 * that the loop reads on each cycle, so they take effect from the next cycle.
 */
package org.obraria.dump.app;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.obraria.dump.impl.ConnectorNotAvailableException;
import org.obraria.dump.impl.DumperException;
import org.obraria.dump.impl.PeekObjectRegistry;

public final class LeakPeek {

  /**
   * Threshold handed to peek() on each cycle unless it is changed through
   * setObjectAccumulationThreshold().
   */
  private static final int DEFAULT_ACCUMULATION_THRESHOLD = 25;

  static final String CONNECTOR_NAME = "com.sun.jdi.SocketAttach";
  static final int SUSPEND_WAIT_MSEC = 3000;

  private VirtualMachine vm = null;
  private Connector connector = null;
  private VirtualMachineManager vmManager = null;

  private PeekObjectRegistry registry = null;
  private String host = null;
  private int port = -1;
  /**
   * Minutes between cycles, read on each call to delay().
   */
  private int interval;
  private String targetDir;
  /**
   * Volatile because terminate() is called from a thread other than the one running start().
   */
  private volatile boolean terminate;
  /**
   * One-shot request, consumed by the next cycle's registry.reset().
   */
  private boolean resetTimeZero;
  private int objectAccumulationThreshold = DEFAULT_ACCUMULATION_THRESHOLD;

  public LeakPeek(String host,
      int port,
      int interval,
      String targetDir)
      throws IOException

  {
    this.host = host;
    this.port = port;
    this.interval = interval;
    this.targetDir = targetDir;

    this.registry = new PeekObjectRegistry();

    vmManager = Bootstrap.virtualMachineManager();
  }

  public void resetTimeZero() {
    resetTimeZero = true;
  }

  public void terminate() {
    terminate = true;
  }

  public void setInterval(int interval) {
    this.interval = interval;
  }

  public void setObjectAccumulationThreshold(int objectAccumulationThreshold) {
    this.objectAccumulationThreshold = objectAccumulationThreshold;
  }

  /**
   * A failed peek ends the loop; the VM is then disposed of, which resumes it.
   */
  public void start()
      throws ConnectorNotAvailableException, IOException,
      IllegalConnectorArgumentsException, DumperException {

    // Connecting happens outside the try, so a failed attach never reaches disconnect(), which
    // needs an attached vm.
    connect();

    try {
      while (!terminate) {

        registry.reset(resetTimeZero);
        // Cleared right after use, so a reset applies to one cycle only.
        resetTimeZero = false;

        System.out.println("LeakPeek: Halting JVM.");
        halt();
        registry.peek(vm, objectAccumulationThreshold);
        System.out.println("LeakPeek: Resuming JVM.");
        resume();
        delay(interval);

      }
    } finally {
      disconnect();
    }
  }

  private void delay(int min) {

    // After terminate(), the last cycle skips the wait entirely.
    if (terminate)
      return;

    long then = System.currentTimeMillis();
    // Converts minutes to milliseconds in int arithmetic: min 5 gives 300000.
    long timetowait = min * 60 * 1000;
    long slept;
    System.out.print("LeakPeek: Waiting ("+min+" minutes)...");
    // terminate() is seen only when a sleep ends or is interrupted. Interrupts are swallowed and
    // the loop rechecks its condition.
    while (timetowait > 0 && !terminate) {
      try {
        Thread.sleep(timetowait);
      } catch (InterruptedException e) {
      }
      slept = System.currentTimeMillis() - then;
      slept += 5; // add some milliseconds to account for loop overhead.
      // slept counts from the start of the wait plus 5 ms. With min 1 and an uninterrupted sleep,
      // 60000 - 60005 leaves -5 and the loop ends.
      timetowait -= slept;
    }
    System.out.println("awakes!");
  }

  public void connect()
      throws ConnectorNotAvailableException, IOException,
      IllegalConnectorArgumentsException {
    // Uses the host and port given to the constructor.
    connect(host, port);
  }

  private void connect(String host, int port)
      throws ConnectorNotAvailableException, IOException,
      IllegalConnectorArgumentsException {

    if (this.connector != null) {
      disconnect();
    }

    for (
        Iterator availableConnectors = vmManager.allConnectors().iterator();
        this.connector == null && availableConnectors.hasNext();) {
      Connector aConnector = (Connector) availableConnectors.next();
      if (aConnector.name().equals(CONNECTOR_NAME)) {
        this.connector = aConnector;
      }
    }

    if (this.connector != null) {
      Map connectorArguments = this.connector.defaultArguments();
      Connector.StringArgument csa = (Connector.StringArgument) connectorArguments.get("hostname");
      if (csa != null) {
        csa.setValue(host);
        Connector.IntegerArgument cia = (Connector.IntegerArgument) connectorArguments.get("port");
        if (cia != null) {
          cia.setValue(port);
          // Only the VM reference is kept; nothing here reads its event queue.
          this.vm = ((AttachingConnector) this.connector).attach(connectorArguments);
        } else
          throw new ConnectorNotAvailableException("LeakPeek.connect() Argument list looked bad.");
      } else
        throw new ConnectorNotAvailableException("LeakPeek.connect() Argument list looked bad.");
    } else
      throw new ConnectorNotAvailableException("LeakPeek.connect() Unable to locate connector com.sun.jdi.SocketAttach");
  }

  public void disconnect() {

    // Dereferences vm without a null check, so it may only be called after a successful connect().
    this.vm.dispose();
    this.vm = null;
    this.connector = null;
  }

  /**
   * Suspends the VM, then spins with no sleep until every thread outside a group named "System"
   * (any case) has a non-zero suspend count. It gives up after SUSPEND_WAIT_MSEC and returns
   * either way.
   */
  private void halt() {
    this.vm.suspend();

    boolean mustWait = true;
    long waitBegins = System.currentTimeMillis();

    while (mustWait) {
      // wait until every thread other than the system threads is suspended...
      Iterator threads = this.vm.allThreads().iterator();
      mustWait = false;
      while (!mustWait && threads.hasNext()) {
        ThreadReference tr = (ThreadReference) threads.next();
        if (
            !tr.threadGroup().name().equalsIgnoreCase("System")
                && tr.suspendCount() == 0) {
          mustWait = true;
        }
      }

      if (mustWait && ((System.currentTimeMillis() - waitBegins) > SUSPEND_WAIT_MSEC)) {
        mustWait = false; // give up...
      }
    }
  }

  private void resume() {
    // JDI's resume lowers each thread's suspend count by one, undoing the suspend() in halt().
    this.vm.resume();
  }

}
