package org.obraria.dump.impl;

/**
 * Checked base for dump failures; ConnectorNotAvailableException extends it.
 */
public class DumperException extends Exception {

    /**
     * Constructs a DumperException
     */
    public DumperException()
    {
        super();
    }

    /**
     * Constructs a DumperException
     * @param msg Exception data for this exception
     */
    public DumperException(String msg)
    {
        super(msg);
    }
}
