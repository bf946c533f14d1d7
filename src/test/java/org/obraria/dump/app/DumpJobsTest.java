/*
 * Runs the command line programs in JVMs of their own and checks their exit codes and printed
 * output, mostly against the shared DumperTester target and its first dump. Some tests write
 * settings files that choose threads, classes and meta data, then open the resulting dump through
 * the file connector to see their effect. Others dump short-lived targets of their own through
 * Programs.dumpOf. A few drive JVMDumper or ValidateDump from code, which leaves state in this JVM
 * that the test must restore afterwards.
 */
package org.obraria.dump.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.obraria.dump.Programs.dump;
import static org.obraria.dump.Programs.firstDump;
import static org.obraria.dump.Programs.run;

import com.sun.jdi.ClassType;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.obraria.dump.Programs;
import org.obraria.dump.Programs.Result;
import org.obraria.dump.impl.ObjectLoader;

/**
 * The command line programs, each in its own JVM, against the shared DumperTester target.
 */
class DumpJobsTest {

    @Test
    void jvmDumperDumpsALiveTargetThatGoesOnRunning() throws Exception {
        File dump = firstDump();
        // A full dump of the target is over 100000 bytes, and afterwards the target must still be
        // printing, so the dumper let it run again.
        assertTrue(dump.length() > 100000);
        Programs.assertTargetGoesOnRunning();
    }

    @Test
    void aDumpThatCannotBeWrittenFailsAndTheTargetGoesOnRunning() throws Exception {
        // Writing to /dev/full fails for lack of space, so dump throws IOException; the target
        // must keep running even when the write fails.
        JVMDumper dumper = new JVMDumper("127.0.0.1", Programs.targetPort(), new File("/dev/full"), new Properties(), false);
        assertThrows(IOException.class, dumper::dump);
        Programs.assertTargetGoesOnRunning();
    }

    @Test
    void validateDumpPrintsTheMetaDataAndTheCountsOfEachType() throws Exception {
        Result result = run("ValidateDump", "-input", firstDump().getPath());
        assertEquals(0, result.code(), result.out());
        // The tabs are part of the printed format and must match exactly.
        assertTrue(result.out().contains("\tEncoding level is 1.0\n"), result.out());
        assertTrue(result.out().contains("\tDescription is 'first '\n"), result.out());
        // One sample object for each of the five threads.
        assertTrue(result.out().contains("\t\t\t5\torg.obraria.dump.misc.DumperTester$ASampleClass\n"), result.out());
        // The summary counters appear by name, and no validation exception may be printed.
        assertTrue(result.out().contains("TOTAL_OBJECTS") && result.out().contains("DUMPED_CLASSES"), result.out());
        assertFalse(result.out().contains("Exception Validating dump"), result.out());
    }

    @Test
    void validateDumpWithoutInputPrintsTheUsage() throws Exception {
        Result result = run("ValidateDump");
        assertTrue(result.out().startsWith("Useage: java ValidateDump"), result.out());
    }

    @Test
    void jvmDumpReaderPrintsTheDescription() throws Exception {
        Result result = run("org.obraria.dump.app.JVMDumpReader", "-input", firstDump().getPath());
        // The whole output is the description and a newline; the stored description carries a
        // trailing space.
        assertEquals("first \n", result.out());
    }

    @Test
    void jvmDumperWithoutPortGivesUsageAndWithNothingListeningFails() throws Exception {
        Result usage = run("JVMDumper", "-host", "127.0.0.1", "-output", Programs.file("none.rdm").getPath());
        // A missing -port is a usage error with exit code 2.
        assertEquals(2, usage.code());
        assertTrue(usage.out().startsWith("Usage: java JVMDumper"), usage.out());

        // freePort closes its socket before returning, so nothing listens on that port and the
        // attach fails with exit code 1.
        Result closed = run("JVMDumper", "-host", "127.0.0.1", "-port", String.valueOf(Programs.freePort()),
                "-output", Programs.file("closed.rdm").getPath());
        assertEquals(1, closed.code());
        assertTrue(closed.out().contains("JVMDumper: IOException: "), closed.out());

        // From code, a dumper whose attach failed fails the same way when asked again, and with no
        // dump running a cancel returns at once.
        JVMDumper dumper = new JVMDumper("127.0.0.1", Programs.freePort(), Programs.file("again.rdm"), new Properties(), false);
        assertThrows(IOException.class, dumper::dump);
        assertThrows(IOException.class, dumper::dump);
        assertTimeoutPreemptively(Duration.ofSeconds(10), dumper::cancel);
    }

    @Test
    void propertiesChooseThreadsLocationsAndUserMetaData() throws Exception {
        File properties = Programs.file("locations.properties");
        // The exclusion pattern must match the name Thread 1, as the status check below shows;
        // dumpLocationObjects asks for line locations, and the meta.user. key becomes user meta
        // data.
        Files.writeString(properties.toPath(), "threadNameExclude=Thread?1\ndumpLocationObjects=true\nmeta.user.ticket=42\n");
        File dump = dump("locations", "-properties", properties.getPath());

        // A fresh JVM learns from the dump that its records hold line locations.
        Result result = run("ValidateDump", "-input", dump.getPath());
        // User keys are printed back under a USER prefix.
        assertTrue(result.out().contains("\t\tUSER: meta.user.ticket = 42\n"), result.out());
        assertFalse(result.out().contains("Exception Validating dump"), result.out());

        VirtualMachine vm = Programs.open(dump);
        try {
            ThreadReference excluded = thread(vm, "Thread 1");
            // An excluded thread is still listed, but asking for its status throws.
            assertThrows(UnsupportedOperationException.class, excluded::status);
            // Dumped in full; a thread whose sleep ended while the dump held the VM reads as running.
            assertTrue(thread(vm, "Thread 2").status() > ThreadReference.THREAD_STATUS_ZOMBIE);
            // Line locations are present because the properties asked for them.
            assertFalse(type(vm, "org.obraria.dump.misc.DumperTester").allLineLocations().isEmpty());
            // Line 1 holds no code.
            assertTrue(type(vm, "org.obraria.dump.misc.DumperTester").methodsByName("main").get(0).locationsOfLine(1).isEmpty());
        } finally {
            vm.dispose();
        }
    }

    @Test
    void propObjIsReadThenDeletedAndCanDumpSystemClassesInFull() throws Exception {
        File properties = Programs.file("props.ser");
        Properties settings = new Properties();
        settings.setProperty("excludeSystemClasses", "false");
        settings.setProperty("classExclude", "org.obraria.*");
        // -propObj takes a serialized Properties object rather than a text file, so it is written
        // with ObjectOutputStream.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(properties))) {
            out.writeObject(settings);
        }
        File dump = dump("propobj", "-propObj", properties.getPath());
        // JVMDumper deletes the -propObj file after reading it.
        assertFalse(properties.exists());

        VirtualMachine vm = Programs.open(dump);
        try {
            // System classes are whole, so the top of the class hierarchy is reached, with no superclass.
            assertFalse(type(vm, "java.lang.Thread").fields().isEmpty());
            assertNull(((ClassType) type(vm, "java.lang.Object")).superclass());
            // classExclude org.obraria.* leaves DumperTester without fields in the dump, although
            // the type itself is still listed.
            assertTrue(type(vm, "org.obraria.dump.misc.DumperTester").fields().isEmpty());
        } finally {
            vm.dispose();
        }
    }

    static ThreadReference thread(VirtualMachine vm, String name) {
        // orElseThrow fails the test when no thread has the name.
        return vm.allThreads().stream().filter(t -> t.name().equals(name)).findFirst().orElseThrow();
    }

    static ReferenceType type(VirtualMachine vm, String name) {
        return vm.allClasses().stream().filter(t -> t.name().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void dumpDiffShowsTheGrowthOfTheTypesItsFiltersChoose() throws Exception {
        File older = firstDump();
        // DumperTester's first thread adds an Integer every ten seconds.
        Thread.sleep(Math.max(0, 12000 - Programs.millisSinceFirstDump()));
        File newer = dump("newer");

        Result integers = run("DumpDiff", older.getPath(), newer.getPath(), "java.lang.Integer");
        // The filter argument is a regular expression over type names; the pattern takes old, new
        // and a positive delta from the Integer line.
        Matcher line = Pattern.compile("ObjRef Difference:  old: *(\\d+)  new: *(\\d+)  delta: *\\+(\\d+)  java.lang.Integer\n")
                .matcher(integers.out());
        assertTrue(line.find(), integers.out());
        int oldCount = Integer.parseInt(line.group(1));
        int newCount = Integer.parseInt(line.group(2));
        assertTrue(newCount > oldCount);
        // Each newer Integer comes with its graph and its distance to the older ones.
        List<String> occurrences = integers.out().lines().filter(l -> l.startsWith("\tgid:")).toList();
        // One gid line is printed for each Integer of the newer dump, so their count equals the
        // new count.
        assertEquals(newCount, occurrences.size());
        // The first listed Integer is at distance 0.
        assertTrue(occurrences.get(0).matches("\tgid: *\\d+  distance: *0  \\(\\d+.*\\)"), occurrences.get(0));

        Result misc = run("DumpDiff", older.getPath(), newer.getPath(), "org.obraria.dump.misc.*");
        List<String> types = misc.out().lines().filter(l -> l.startsWith("ObjRef")).toList();
        assertEquals(3, types.size(), misc.out());
        assertTrue(types.stream().allMatch(l -> l.contains("  org.obraria.dump.misc.DumperTester")), misc.out());

        // A filter that matches no type prints nothing at all.
        assertEquals("", run("DumpDiff", older.getPath(), newer.getPath(), "no\\.such\\..*").out());
    }

    @Test
    void dumpDiffWithoutFilterComparesEveryType() throws Exception {
        File dump = firstDump();
        // Comparing a dump with itself gives a delta of +0 for every type and distance 0 for
        // matched objects.
        Result result = run("DumpDiff", "-v", dump.getPath(), dump.getPath());
        assertEquals(0, result.code(), result.out());
        assertFalse(result.out().contains("An exception occured"), result.out());
        // -v prints every type once, and the default filter prints each again with its occurrences.
        assertTrue(result.out().contains("delta:    +0  java.lang.Thread\n"), result.out());
        assertTrue(result.out().contains("distance:     0"), result.out());
    }

    /** A target that holds more of its own objects in one array than GraphMatch has nodes for. */
    public static class BigArray {
        public static void main(String[] args) throws Exception {
            BigArray[] big = new BigArray[3000];
            for (int i = 0; i < big.length; i++) {
                big[i] = new BigArray();
            }
            // ready is printed only once the array is full, and the sleep keeps the process alive
            // until dumpOf destroys it.
            System.out.println("ready");
            Thread.sleep(600000);
        }
    }

    @Test
    void dumpDiffBoundsTheGraphOfAnArrayOfThousandsOfObjects() throws Exception {
        File dump = Programs.dumpOf(new File("target/test-classes").getAbsolutePath(), BigArray.class.getName(),
                out -> out.contains("ready"), "big");
        // Runs once with the default filter and once with an explicit one; both must count the
        // array type and all 3000 elements.
        for (String[] filter : new String[][] {{}, {".*BigArray.*"}}) {
            List<String> args = new ArrayList<>(List.of("DumpDiff", dump.getPath(), dump.getPath()));
            args.addAll(List.of(filter));
            Result result = run(args.toArray(new String[0]));
            assertEquals(0, result.code(), result.out());
            assertTrue(result.out().contains("delta:    +0  org.obraria.dump.app.DumpJobsTest$BigArray[]\n"), result.out());
            assertTrue(result.out().contains("new:  3000  delta:    +0  org.obraria.dump.app.DumpJobsTest$BigArray\n"), result.out());
        }
    }

    @Test
    void findPathTracesEachEntryOfAClassBackToTheVirtualMachine() throws Exception {
        // main and the five threads that hold the ASampleClass objects each print this once.
        File dump = Programs.dumpOf(Programs.CLASSES, "org.obraria.dump.misc.DumperTesterSteadyState",
                out -> out.split("Enters sleep forever", -1).length == 7, "steady");
        ValidateDump validateDump = new ValidateDump(dump.getPath());
        // The reference map is built before any findPath call.
        validateDump.createReferenceMap();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // findPath prints to System.out, so the output is captured here and the stream is restored
        // in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            validateDump.findPath("org.obraria.dump.misc.DumperTesterSteadyState$ASampleClass");
            String[] chains = printed.toString().split("\n\n");
            // Each thread made 21 of them, and each is reached from the VM by several chains.
            assertTrue(chains.length > 105, printed.toString());
            // 5 threads times 21 objects gives 105 distinct starting gids.
            assertEquals(105, Arrays.stream(chains).map(chain -> chain.trim().split("\t")[0]).distinct().count());
            for (String chain : chains) {
                String[] lines = chain.trim().split("\n");
                // Each chain starts at the object at depth 0 and ends at the VirtualMachine, which
                // has gid 1.
                assertTrue(lines[0].matches("\\d+\t0\t\\.ObjRef: org.obraria.dump.misc.DumperTesterSteadyState\\$ASampleClass"), chain);
                assertTrue(lines[lines.length - 1].matches("1\t\\d+\t\\. +VirtualMachine"), chain);
            }
            printed.reset();
            validateDump.findPath("no.such.Class");
            // Nothing refers to the meta record, so no chain leads from it.
            validateDump.findPath(0);
            // An unknown class and gid 0 both print nothing.
            assertEquals("", printed.toString());
        } finally {
            System.setOut(out);
            // ValidateDump leaves its reader as the one open dump.
            ObjectLoader.resetLoader();
        }
    }

    @Test
    void mimicPrintsTheImportsAndPublicMethodsOfAClass() throws Exception {
        // ArrayList is the class listed; the checks read the listing from stdout.
        Result result = run("org.obraria.dump.misc.Mimic", "java.util.ArrayList", "out.txt");
        assertTrue(result.out().startsWith("*** Imports ***\n"), result.out());
        assertTrue(result.out().contains("\njava.util.Iterator\n"), result.out());
        assertTrue(result.out().contains("\npublic int size( )\n"), result.out());
        assertTrue(result.out().contains("\npublic void add( int int0, Object Object0 )\n"), result.out());
        assertTrue(result.out().contains("\npublic Object[] toArray( Object[] Object0 )\n"), result.out());
        // [L is the prefix of array class names from Class.getName; the listing must show Object[]
        // instead.
        assertFalse(result.out().contains("[L"), result.out());
    }
}
