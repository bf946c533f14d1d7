package org.obraria.dump.impl;

/**
 * A task to be passed into the dumping stage in the process in order to explain a task to
 * "dump everything reachable by object 'x', using dumpable class 'y'".
 * 
 * Basically it's a placeholder data object.
 */
public final class PendingDumpTask {
    /**
     * Link used only by PendingDumpQueue, so a task can sit in just one queue at a time.
     */
    PendingDumpTask next = null;
    public int gid;
    Class dumpableClass;
    Object jdiObject;
    
    PendingDumpTask() {
    }

    /**
     * Constructor.
     * <p>
     * @param gid               The assigned global identifier.
     * @param dumpableClass     A class implementing dumpable.
     * @param jdiObject         The JDI object to dump, reached by a (new dumpableClass(this, registry)) object in
     *                           order to dump it.
     */
    PendingDumpTask(int gid, Class dumpableClass, Object jdiObject) {
        super();
        this.gid = gid;
        this.dumpableClass = dumpableClass;
        this.jdiObject = jdiObject;
        
        // Null arguments are only reported with a stack trace. The task is still built and can
        // still be queued.
        if(dumpableClass == null || jdiObject == null) {
            if(dumpableClass == null) {
                System.err.println("Null 'dumpableClass' argument passed into PendingDumpTask");
            }
            
            if(jdiObject == null) {
                System.err.println("Null 'jdiObject' argument passed into PendingDumpTask");
            }
            
            Thread.dumpStack();
        }
    }
    
    public int getGid() {
        return gid;
    }
    
    public Class getDumpableClass() {
        return dumpableClass;
    }
    
    public Object getJDIObject() {
        return jdiObject;
    }
    
    public String toString() {
        return "PendingDumpTask: id=" + gid + "\tclass=" + dumpableClass + "\tjdiObj=" + jdiObject;
    }
}
