/*
 * Dumps the attached target through a RawDumpWriter subclass whose tenth write throws, expects
 * ObjectRegistry.dump to turn that into a DumperException, and then checks that RawDumpReader
 * rejects the resulting file.
 */
package org.obraria.dump.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.jdi.VirtualMachine;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obraria.dump.Programs;
import org.obraria.dump.impl.io.reader.DumpReaderException;
import org.obraria.dump.impl.io.reader.rawstream.RawDumpReader;
import org.obraria.dump.impl.io.writer.DumpWriterException;
import org.obraria.dump.impl.io.writer.rawstream.RawDumpWriter;

/**
 * Dumps the shared DumperTester target through a writer that fails once.
 */
class ObjectRegistryTest {

    @TempDir
    File directory;

    @Test
    void aWriteThatFailsFailsTheDumpAndLeavesItWithoutMeta() throws Exception {
        File file = new File(directory, "failed.rdm");
        // The counter lives in the anonymous subclass; every write before the tenth passes through
        // to the real writer, so the file gets partial records.
        RawDumpWriter writer = new RawDumpWriter() {
            int writes = 0;

            public void write(int id, Object anObject) throws java.io.IOException, DumpWriterException {
                if (++writes == 10) {
                    throw new DumpWriterException("the tenth write fails");
                }
                super.write(id, anObject);
            }
        };
        writer.open(file.getPath());
        VirtualMachine vm = Programs.attach();
        try {
            // The whole VM is suspended so the objects being walked do not change during the dump.
            vm.suspend();
            assertThrows(DumperException.class, () -> new ObjectRegistry(writer, new Properties()).dump(vm));
        } finally {
            // JDI dispose resumes threads suspended through this mirror, so the shared target
            // keeps running for other tests; the writer is closed even after the failure.
            vm.dispose();
            writer.close();
        }
        // A dump whose meta record was never written is no complete dump.
        assertThrows(DumpReaderException.class, () -> new RawDumpReader(file.getPath()).open());
    }
}
