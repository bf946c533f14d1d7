package org.obraria.dump.impl.elements;

import java.io.IOException;

import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.io.Encodeable;
import org.obraria.dump.impl.io.writer.DumpWriter;
import org.obraria.dump.impl.io.writer.DumpWriterException;

/**
 * A record of a dump. ObjectRegistry creates one for each pending task and has it write itself;
 * readers list the gids it refers to.
 */
public interface Dumpable extends Encodeable {

    /**
     * Registry keys of the one virtual machine of a dump.
     */
    public static final HashKey HASH_DUMPED_VIRTUAL_MACHINE = new HashKey(1);
    public static final HashKey HASH_DUMPED_PATH_SEARCHING_VIRTUAL_MACHINE = new HashKey(2);

    /**
     * The gids of every record this one refers to, exception records included.
     */
    public IntList getForwardReferences();

    public void dump(DumpWriter writer, int gid) throws IOException, DumpWriterException;
}
