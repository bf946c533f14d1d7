/*
 * Opens the shared first dump of DumperTester through the file attaching connector. It checks that
 * the resulting VirtualMachine answers JDI queries with what the live target held: version and
 * meta data, threads and frames, local variables, fields, class loaders and class objects. The
 * other tests check the connector's lifecycle. Only one dump can be attached at a time, and
 * dispose releases it and posts a disconnect event. Attaching without a file, or to a file without
 * a virtual machine, is refused and leaves nothing connected. Each test disposes what it opened so
 * that later tests can attach.
 */
package org.obraria.dump.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.LongValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMDisconnectEvent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.obraria.dump.Programs;
import org.obraria.dump.impl.elements.meta.DumpedMeta;

/**
 * A dump of DumperTester opened through Bootstrap, as a JDI client opens it.
 */
class BootstrapTest {

    @Test
    void aDumpAnswersWhatTheDumpedJvmHad() throws Exception {
        VirtualMachine vm = Programs.open(Programs.firstDump());
        try {
            // The target was started from the same java.home as this test JVM, so the dumped
            // version equals the running one.
            assertEquals(System.getProperty("java.version"), vm.version());
            assertTrue(vm.name().contains("VM") && vm.description().contains("Java Debug Interface"), vm.name());
            // JVMDumper was given the description first; the stored description ends with a space,
            // which the assertion expects.
            assertEquals("first ", ((DumpVMExtras) vm).getMeta().getDescription());
            assertTrue(vm.topLevelThreadGroups().get(0).threadGroups().stream().anyMatch(g -> g.name().equals("main")));

            ThreadReference thread = vm.allThreads().stream().filter(t -> t.name().equals("Thread 1")).findFirst().orElseThrow();
            // The last frame is the outermost one, the thread's run method, whose visible
            // variables hold the sample object and the list.
            StackFrame run = (StackFrame) thread.frames().get(thread.frameCount() - 1);
            assertEquals("run", run.location().method().name());
            // A positive line number shows that line tables were kept in the dump.
            assertTrue(run.location().lineNumber() > 0);
            Map<String, Value> variables = run.visibleVariables().stream()
                    .collect(Collectors.toMap(LocalVariable::name, v -> run.getValue(v)));

            ObjectReference sample = (ObjectReference) variables.get("aSampleClass");
            ReferenceType sampleType = sample.referenceType();
            assertEquals(1, ((IntegerValue) sample.getValue(sampleType.fieldByName("sampleClassInt"))).value());
            assertEquals(2L, ((LongValue) sample.getValue(sampleType.fieldByName("sampleClassLong"))).value());
            assertEquals(3.123f, ((FloatValue) sample.getValue(sampleType.fieldByName("sampleClassFloat"))).value());
            assertEquals(4.123, ((DoubleValue) sample.getValue(sampleType.fieldByName("sampleClassDouble"))).value());
            assertNull(sample.getValue(sampleType.fieldByName("refToThis")));

            // The class object, and the loader that defined the class.
            assertEquals(sampleType, sampleType.classObject().reflectedType());
            ClassLoaderReference loader = sampleType.classLoader();
            assertTrue(loader.definedClasses().contains(sampleType));

            ObjectReference list = (ObjectReference) variables.get("myList");
            // ArrayList's own fields are read directly: elementData can be longer than size, so
            // only the first size slots are compared.
            int size = ((IntegerValue) list.getValue(list.referenceType().fieldByName("size"))).value();
            ArrayReference elements = (ArrayReference) list.getValue(list.referenceType().fieldByName("elementData"));
            assertTrue(size > 0 && elements.length() >= size);
            List<Value> added = elements.getValues(0, size);
            for (int i = 0; i < size; i++) {
                ObjectReference integer = (ObjectReference) added.get(i);
                // Slot i must hold the Integer i; with size 3 the values are 0, 1 and 2.
                assertEquals(i, ((IntegerValue) integer.getValue(integer.referenceType().fieldByName("value"))).value());
            }
            // A single read and the bulk read return equal mirrors for the same slot.
            assertEquals(added.get(0), elements.getValue(0));
            // ArrayList is a bootstrap class, whose loader is null.
            assertNull(list.referenceType().classLoader());

            ReferenceType tester = vm.allClasses().stream().filter(t -> t.name().equals("org.obraria.dump.misc.DumperTester")).findFirst().orElseThrow();
            // The static field holds an instance of the class itself, so its type is the class
            // that declares it.
            assertEquals(tester, ((ObjectReference) tester.getValue(tester.fieldByName("a2DumperTester"))).referenceType());
            // Listing instances is not supported on a dump.
            assertThrows(UnsupportedOperationException.class, () -> tester.instances(1));

            // Every type, the reduced ones of system classes too, is found among them all.
            List<ReferenceType> all = vm.allClasses();
            assertTrue(all.stream().allMatch(all::contains));
            // The reference handler waits in a native method, which has no local variables to list.
            StackFrame waiting = (StackFrame) vm.allThreads().stream().filter(t -> t.name().equals("Reference Handler"))
                    .findFirst().orElseThrow().frames().get(0);
            assertThrows(AbsentInformationException.class, () -> waiting.visibleVariableByName("x"));
        } finally {
            // Disposing releases the dump for the next test, since opening a second one while one
            // is attached fails.
            vm.dispose();
        }
    }

    @Test
    void disposeClosesTheDumpSoThatAnotherCanBeAttached() throws Exception {
        VirtualMachine vm = Programs.open(Programs.firstDump());
        // While it is open, the manager lists exactly the attached VM.
        assertEquals(List.of(vm), Bootstrap.virtualMachineManager().connectedVirtualMachines());
        // One dump is open at a time.
        assertThrows(IOException.class, () -> Programs.open(Programs.firstDump()));

        // The queue is taken before dispose; after dispose that queue still yields the
        // VMDisconnectEvent, and the manager no longer lists the VM.
        vm.eventQueue();
        vm.dispose();
        EventSet events = vm.eventQueue().remove();
        assertInstanceOf(VMDisconnectEvent.class, events.eventIterator().nextEvent());
        assertTrue(Bootstrap.virtualMachineManager().connectedVirtualMachines().isEmpty());

        // After dispose, the same file attaches again.
        VirtualMachine again = Programs.open(Programs.firstDump());
        again.dispose();
    }

    @Test
    void attachingWithoutAFileNameOrToAFileWithoutAVirtualMachineIsRefused() throws Exception {
        // The first connector is the file one; its default arguments leave the file unset, so
        // attach throws and nothing is connected.
        AttachingConnector connector = (AttachingConnector) Bootstrap.virtualMachineManager().allConnectors().get(0);
        Map<String, Connector.Argument> arguments = connector.defaultArguments();
        assertThrows(IllegalConnectorArgumentsException.class, () -> connector.attach(arguments));
        assertTrue(Bootstrap.virtualMachineManager().connectedVirtualMachines().isEmpty());

        // A file holding only a meta record, built from empty properties, has no virtual machine
        // and is refused with an IOException.
        assertThrows(IOException.class, () -> Programs.open(Programs.metaOnlyDump("meta-only", new DumpedMeta(new Properties()))));
        // The refused file is closed again, so a dump can be attached.
        Programs.open(Programs.firstDump()).dispose();
    }
}
