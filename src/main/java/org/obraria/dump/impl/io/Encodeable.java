package org.obraria.dump.impl.io;

import java.io.IOException;

/**
 * An object that writes itself with a BinaryEncoder and reads itself back with a BinaryDecoder, in
 * the same order. The class identifier, written before it, tells a reader which class to create.
 */
public interface Encodeable {

    public byte getClassIdentifier();

    public void encode(BinaryEncoder encoder) throws IOException;

    public void decode(BinaryDecoder decoder) throws IOException;
}
