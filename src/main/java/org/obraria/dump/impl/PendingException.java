/*
 * An unchecked exception that may carry the DeferredExceptionReference it stands for, returned by
 * getSource; the no-argument and message constructors leave the source null.
 */
package org.obraria.dump.impl;

public final class PendingException extends RuntimeException {
    private DeferredExceptionReference source;
    
    public PendingException() {
            super();
        }
    
        public PendingException(String msg) {
            super(msg);
        }
        
        public PendingException(DeferredExceptionReference src) {
            this.source = src;
        }
        
        public DeferredExceptionReference getSource() {
            return source;
        }
}
