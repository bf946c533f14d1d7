/*
 * Stands for an exception thrown while a mirror was being captured. It keeps only the exception's
 * class name and message, writes them as two UTF strings, and refers to no other entries. On
 * request, getException rebuilds an exception of that class by reflection and caches it, so other
 * elements can rethrow the captured failure after decode.
 */
package org.obraria.dump.impl.elements.jdi;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.Dumpable;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;
import org.obraria.dump.impl.io.writer.DumpWriter;
import org.obraria.dump.impl.io.writer.DumpWriterException;

public class DumpedException implements Dumpable {
    
    public static final int COMPLEXITY = 1;
    
    private String exceptionClass;
    private String exceptionMessage;
    /**
     * Cache for getException. encode does not write it, so each decoded instance rebuilds it once.
     */
    private Exception theException = null;
    
    public DumpedException(PendingDumpTask task, ObjectRegistry registry) {
        // Only the class name and message are kept; the stack trace and cause are dropped.
        Exception exception = (Exception)task.getJDIObject();
        this.exceptionClass = exception.getClass().getName();
        this.exceptionMessage = exception.getMessage();
    }
    
    public DumpedException() {
    }
    
    /**
     * Empty because this entry points to no other dumped objects.
     */
    public IntList getForwardReferences() {
        return new IntList();
    }

    public void encode(BinaryEncoder encoder) throws IOException {
        encoder.writeUTF(exceptionClass);
        encoder.writeUTF(exceptionMessage);
    }

    public void decode(BinaryDecoder decoder) throws IOException {
        exceptionClass = decoder.readUTF();
        exceptionMessage = decoder.readUTF();
    }


    public byte getClassIdentifier() {
        return 52;
    }


    /**
     * Hands itself to the writer together with gid.
     */
    public void dump(DumpWriter writer, int gid) throws IOException, DumpWriterException {
        writer.write(gid, this);
    }

    public String getExceptionClass() {
        return exceptionClass;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * Builds the exception lazily. With a message it calls the public (String) constructor,
     * otherwise the public no-argument one. For example, class
     * com.sun.jdi.AbsentInformationException with message "no lines" becomes new
     * AbsentInformationException("no lines"). The class must be loadable where this runs.
     */
    public Exception getException() {
        if (theException == null) {
            try {
                Class eClass = Class.forName(exceptionClass);
                if (exceptionMessage != null) {
                    Constructor constructor = eClass.getConstructor(new Class[] {String.class});
                    theException = (Exception)constructor.newInstance(new Object[] {exceptionMessage});
                } else {
                    theException = (Exception)eClass.newInstance();
                }
            } catch(InvocationTargetException e) {
                System.err.println("DeferredExceptionReference: Exception creating '" + exceptionClass + "'  object. " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } catch(NoSuchMethodException e) {
                System.err.println("DeferredExceptionReference: Exception creating '" + exceptionClass + "'  object. " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } catch(InstantiationException e) {
                System.err.println("DeferredExceptionReference: Exception creating '" + exceptionClass + "'  object. " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } catch(IllegalAccessException e) {
                System.err.println("DeferredExceptionReference: Exception creating '" + exceptionClass + "'  object. " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            } catch(ClassNotFoundException e) {
                System.err.println("DeferredExceptionReference: Exception creating '" + exceptionClass + "'  object. " + e.getMessage());
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
        }
        return theException;
    }
}
