package org.obraria.dump.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.VirtualMachine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.obraria.dump.Programs;

/**
 * Peeks at the shared DumperTester target, whose threads keep adding Integers to their lists.
 */
class PeekObjectRegistryTest {

    @Test
    void laterPeeksReportTheTypesThatGrewPastTimeZero() throws Exception {
        VirtualMachine vm = Programs.attach();
        try {
            PeekObjectRegistry registry = new PeekObjectRegistry();
            assertTrue(peek(vm, registry, false).contains("'time zero' established"));
            // DumperTester's first thread adds an Integer every ten seconds while it runs.
            Thread.sleep(12000);

            String grown = peek(vm, registry, false);
            Matcher integers = Pattern.compile("\tjava.lang.Integer\ttime zero: (\\d+)\tnow: (\\d+)\n").matcher(grown);
            assertTrue(integers.find(), grown);
            assertTrue(Integer.parseInt(integers.group(2)) > Integer.parseInt(integers.group(1)), grown);
            // The five DumperTester objects stay, so they are not reported even with a threshold of 0.
            assertFalse(grown.contains("\torg.obraria.dump.misc.DumperTester\t"), grown);

            assertTrue(peek(vm, registry, true).contains("'time zero' established"));
        } finally {
            vm.dispose();
        }
    }

    /** One LeakPeek cycle with a threshold of 0; returns what the peek printed. */
    private static String peek(VirtualMachine vm, PeekObjectRegistry registry, boolean resetTimeZero) throws DumperException {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            registry.reset(resetTimeZero);
            vm.suspend();
            registry.peek(vm, 0);
        } finally {
            vm.resume();
            System.setOut(console);
        }
        return out.toString();
    }
}
