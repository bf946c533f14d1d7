package org.obraria.dump.impl.io;

/**
 * Shared by BinaryEncoder and BinaryDecoder, which write and read the same format.
 */
public interface EncoderConstants {
}
