/*
 * Runs LeakPeek as a separate process against the shared target, feeds console commands through
 * its standard input and collects its standard output on a second thread for the assertions. Exit
 * is sent only after a halt has begun, so the test can check that the cycle already under way
 * finishes and that the target survives.
 */
package org.obraria.dump.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;
import org.obraria.dump.Programs;
import org.obraria.dump.Programs.Result;

/**
 * The LeakPeek program against the shared DumperTester target.
 */
class LeakPeekTest {

    @Test
    void consoleCommandsWorkAndExitEndsAfterTheCycleLeavingTheTargetRunning() throws Exception {
        Process leakPeek = Programs.java("LeakPeek", "127.0.0.1", String.valueOf(Programs.targetPort()), "1").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Draining stdout on its own thread keeps the child from blocking on a full pipe;
        // transferTo returns at end of stream, once the process exits.
        Thread reader = new Thread(() -> {
            try (InputStream in = leakPeek.getInputStream()) {
                in.transferTo(out);
            } catch (Exception e) {
            }
        });
        reader.start();
        OutputStream console = leakPeek.getOutputStream();
        console.write("?\noat x\noat 5\ndelay 2\nbogus\n".getBytes());
        console.flush();
        // Polls every 100 ms for at most 600 rounds, about a minute;
        // ByteArrayOutputStream.toString is synchronized, so reading while the other thread writes
        // sees a consistent snapshot.
        for (int i = 0; i < 600 && !out.toString().contains("LeakPeek: Halting JVM."); i++) {
            Thread.sleep(100);
        }
        console.write("exit\n".getBytes());
        console.flush();
        assertEquals(0, leakPeek.waitFor());
        // Joining after waitFor ensures the buffer holds all output before it is searched.
        reader.join();

        String text = out.toString();
        assertTrue(text.contains("\nConsole commands:\n"), text);
        assertTrue(text.contains("Command input ignored."), text);
        assertTrue(text.contains("Object accumulation threshold reset."), text);
        assertTrue(text.contains("Delay interval reset."), text);
        assertTrue(text.contains(" Unknown cmd: 'bogus'"), text);
        assertTrue(text.contains("Termination processing starting."), text);
        // The cycle under way runs to its end: halt, peek, resume.
        assertTrue(text.indexOf("'time zero' established") < text.indexOf("LeakPeek: Resuming JVM."), text);
        assertTrue(Programs.targetAlive());
    }

    @Test
    void fewerThanTwoArgumentsGiveTheUsage() throws Exception {
        // Only the host is given, one short of the two required arguments.
        Result result = Programs.run("LeakPeek", "127.0.0.1");
        assertEquals(1, result.code());
        assertTrue(result.out().startsWith("Usage: java LeakPeek host port [ interval_min ]"), result.out());
    }
}
