package org.obraria.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;

import org.obraria.dump.api.Bootstrap;
import org.obraria.dump.impl.elements.meta.DumpedMeta;
import org.obraria.dump.impl.io.writer.rawstream.RawDumpWriter;

/**
 * Runs the programs of target/classes in JVMs of their own, and keeps one JDWP target for all the
 * tests of a run: org.obraria.dump.misc.DumperTester, listening on a free port of 127.0.0.1.
 */
public final class Programs {

    public static final String CLASSES = new File("target/classes").getAbsolutePath();

    private static File directory;
    private static Process target;
    private static int targetPort;
    private static File firstDump;
    private static long firstDumpTaken;

    public record Result(int code, String out) {
    }

    public static ProcessBuilder java(String... args) {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", CLASSES));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /** Runs a main to its end with no input; its output is stdout and stderr together. */
    public static Result run(String... args) throws Exception {
        Process process = java(args).start();
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), out);
    }

    public static synchronized File file(String name) throws Exception {
        if (directory == null) {
            directory = Files.createTempDirectory("dumps").toFile();
        }
        return new File(directory, name);
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static synchronized int targetPort() throws Exception {
        if (target == null) {
            targetPort = freePort();
            File log = file("target.log");
            target = target(targetPort, CLASSES, "org.obraria.dump.misc.DumperTester", log);
            await(log, out -> out.contains("Listening for transport"));
        }
        return targetPort;
    }

    /** Starts a main of the class path as a JDWP target on a port of 127.0.0.1, with its output in log. */
    private static Process target(int port, String classPath, String main, File log) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + port, "-cp", classPath, main)
                .redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        return process;
    }

    /** Waits up to 30 seconds for the log to be ready. */
    private static void await(File log, Predicate<String> ready) throws Exception {
        for (int i = 0; i < 300 && !ready.test(Files.readString(log.toPath())); i++) {
            Thread.sleep(100);
        }
    }

    public static boolean targetAlive() {
        return target != null && target.isAlive();
    }

    /** Takes a dump of the target with JVMDumper and checks that it succeeded. */
    public static File dump(String name, String... options) throws Exception {
        return dump(targetPort(), name, options);
    }

    /** Starts a main of the class path as a target of its own, dumps it once its output is ready, and stops it. */
    public static File dumpOf(String classPath, String main, Predicate<String> ready, String name) throws Exception {
        int port = freePort();
        File log = file(name + ".log");
        Process process = target(port, classPath, main, log);
        try {
            await(log, ready);
            return dump(port, name);
        } finally {
            process.destroyForcibly();
        }
    }

    private static File dump(int port, String name, String... options) throws Exception {
        File dump = file(name + ".rdm");
        List<String> args = new ArrayList<>(List.of("JVMDumper", "-host", "127.0.0.1", "-port", String.valueOf(port)));
        args.addAll(Arrays.asList(options));
        args.addAll(List.of("-output", dump.getPath(), "-description", name));
        Result result = run(args.toArray(new String[0]));
        assertEquals(0, result.code(), result.out());
        assertTrue(dump.length() > 0);
        return dump;
    }

    /** The dump named "first", taken once, after the target's Thread 1 has added an Integer to its list. */
    public static synchronized File firstDump() throws Exception {
        if (firstDump == null) {
            targetPort();
            await(file("target.log"), out -> out.contains("Thread 1\t2\n"));
            firstDump = dump("first");
            firstDumpTaken = System.currentTimeMillis();
        }
        return firstDump;
    }

    /** Attaches to the shared target over JDWP; the caller disposes of it. */
    public static VirtualMachine attach() throws Exception {
        AttachingConnector connector = com.sun.jdi.Bootstrap.virtualMachineManager().attachingConnectors().stream()
                .filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().orElseThrow();
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("hostname").setValue("127.0.0.1");
        arguments.get("port").setValue(String.valueOf(targetPort()));
        return connector.attach(arguments);
    }

    /** The target's main thread prints a line every three seconds while it runs. */
    public static void assertTargetGoesOnRunning() throws Exception {
        long logged = file("target.log").length();
        Thread.sleep(3500);
        assertTrue(targetAlive() && file("target.log").length() > logged);
    }

    /** Writes a dump file that holds nothing but the given meta record. */
    public static File metaOnlyDump(String name, DumpedMeta meta) throws Exception {
        File dump = file(name + ".rdm");
        RawDumpWriter writer = new RawDumpWriter();
        writer.open(dump.getPath());
        meta.setDumpComplete(new Date());
        writer.write(0, meta);
        writer.close();
        return dump;
    }

    /** Opens a dump as a JDI client does; the caller disposes of it. */
    public static VirtualMachine open(File dump) throws Exception {
        AttachingConnector connector = (AttachingConnector) Bootstrap.virtualMachineManager().attachingConnectors().get(0);
        assertEquals("org.obraria.dump.jdi.FileAttach", connector.name());
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        arguments.get("file").setValue(dump.getPath());
        return connector.attach(arguments);
    }

    public static long millisSinceFirstDump() throws Exception {
        firstDump();
        return System.currentTimeMillis() - firstDumpTaken;
    }
}
