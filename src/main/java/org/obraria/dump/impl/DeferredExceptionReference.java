package org.obraria.dump.impl;

import org.obraria.dump.impl.elements.jdi.DumpedException;

/**
 * Corresponds to a record in a dump that represents an exception object.
 * 
 */
public final class DeferredExceptionReference extends DeferredReference {

    /**
     * Sets type 3 for exception records; a plain DeferredReference keeps 2.
     */
    DeferredExceptionReference(int gid, Exception e)
    {
        super(gid);
        this.type = 3;
    }

    /**
     * Constructor for DeferredExceptionReference.
     * 
     * @param gid
     *            the gid this DeferredExceptionReference is to resolve
     *            against
     */
    public DeferredExceptionReference(int gid)
    {
        super(gid);
        this.type = 3;
    }

    /*
     * Always signals a pending exception instead of returning the target.
     */
    public Object getReference()
    {
        throw new PendingException(this);
    }

    /**
     * Returns the exception held by the dumped record.
     */
    public Exception getException()
    {
        // Uses the inherited lazy load; the record must be a DumpedException or the cast throws
        // ClassCastException.
        return ((DumpedException) super.getReference()).getException();
    }
}
