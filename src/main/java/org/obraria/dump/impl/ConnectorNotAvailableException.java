package org.obraria.dump.impl;

/**
 * Thrown when the system is unable to make a connection to the target
 * virtual machine.
 *
 */
public final class ConnectorNotAvailableException extends DumperException {

    /**
     * Constructs a ConnectorNotAvailableException with no detailed exception string.
     */

    public ConnectorNotAvailableException()
    {
        super();
    }

    /**
     * Constuct a ConnectorNotAvailableException.
     *
     * @param msg Exception data for this exception
     */
    public ConnectorNotAvailableException(String msg) {
        // The message goes to DumperException unchanged, so handlers catching DumperException see
        // the same text.
        super(msg);
    }

}
