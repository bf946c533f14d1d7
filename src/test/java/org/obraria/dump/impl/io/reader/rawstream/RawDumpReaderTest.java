/*
 * Round-trips records through RawDumpWriter and RawDumpReader, checking reads by id, the reported
 * entry count and the refusal of files that are not complete dumps.
 */
package org.obraria.dump.impl.io.reader.rawstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.jdi.FloatValue;

import java.io.File;
import java.io.InvalidClassException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obraria.dump.Programs;
import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.impl.elements.jdi.DumpedFloatValue;
import org.obraria.dump.impl.elements.meta.DumpedMeta;
import org.obraria.dump.impl.io.reader.DumpReaderException;
import org.obraria.dump.impl.io.writer.rawstream.RawDumpWriter;

class RawDumpReaderTest {

    @TempDir
    File directory;

    /**
     * Writes id 2 before the meta record at id 0 and never writes id 1, giving records out of id
     * order with a gap.
     */
    private File writeDumpWithAGap() throws Exception {
        File file = new File(directory, "gap.rdm");
        RawDumpWriter writer = new RawDumpWriter();
        writer.open(file.getPath());
        writer.write(2, new DumpedFloatValue(2.5f));
        DumpedMeta meta = new DumpedMeta(new Properties());
        meta.setDescription("gap");
        meta.setDumpComplete(new Date());
        writer.write(0, meta);
        writer.close();
        return file;
    }

    @Test
    void readsBackWhatRawDumpWriterWroteWhateverTheOrderAndGaps() throws Exception {
        RawDumpReader reader = new RawDumpReader(writeDumpWithAGap().getPath());
        reader.open();
        // Three entries: the count runs from id 0 up to 2, the highest id written.
        assertEquals(3, reader.getEntryCount());
        assertEquals("gap", ((DumpMeta) reader.read(0)).getDescription());
        assertEquals(2.5f, ((FloatValue) reader.read(2)).value());
        // Id 1 was never written, and 3 lies past the index.
        assertThrows(DumpReaderException.class, () -> reader.read(1));
        assertThrows(DumpReaderException.class, () -> reader.read(3));
        reader.close();
    }

    @Test
    void refusesFilesThatAreNoCompleteDump() throws Exception {
        File text = new File(directory, "text.rdm");
        // Arbitrary text must fail already on open rather than at the first read.
        Files.writeString(text.toPath(), "this is no dump at all");
        assertThrows(DumpReaderException.class, () -> new RawDumpReader(text.getPath()).open());

        File cut = writeDumpWithAGap();
        try (RandomAccessFile file = new RandomAccessFile(cut, "rw")) {
            // Dropping only the final byte is enough for open to fail.
            file.setLength(file.length() - 1);
        }
        assertThrows(DumpReaderException.class, () -> new RawDumpReader(cut.getPath()).open());

        // The meta record's extended data holds only the classes that the dumper puts there.
        DumpedMeta meta = new DumpedMeta(new Properties());
        meta.addExtendedData("meta.user.when", new Date());
        File dated = Programs.metaOnlyDump("dated", meta);
        // The unexpected Date surfaces as InvalidClassException rather than DumpReaderException,
        // so this refusal uses a different exception type from the two above.
        assertThrows(InvalidClassException.class, () -> new RawDumpReader(dated.getPath()).open());
    }
}
