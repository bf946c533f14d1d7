/*
 * Stands in for a JDI ClassType that records only the class name. The constructor reads the name
 * from the live mirror, storing the registry's exception reference instead if that query throws.
 * encode and decode move just the name and that reference. name() rethrows through
 * checkRuntimeException before returning the name. Every other ClassType or ReferenceType query
 * answers with a fixed empty list, empty map, false, zero or null, and setValue does nothing.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

@SuppressWarnings("unchecked")
public class DumpedMinimalClassType extends DumpedClassType {
    
    public static final int COMPLEXITY = 0;
    


    private String name;
    private DeferredReference nameException;
    
    public DumpedMinimalClassType(PendingDumpTask task,
            ObjectRegistry registry) {
        // Only name() is queried, so this is the one point where the live mirror can fail; the
        // failure is kept in nameException rather than thrown.
        ClassType ct = (ClassType) task.getJDIObject();
       
        
        try {
            this.name = ct.name();
        } catch (Exception e) {
            this.nameException = registry.lookup(e);
        }
        
    }

    public DumpedMinimalClassType() {
    }
    
    @Override
    public IntList getForwardReferences() {
        // Adds nameException to whatever the superclass collects, so the exception it refers to is
        // listed with the rest.
        IntList fRef = super.getForwardReferences();
        fRef.add(nameException);
        return fRef;
    }
    


    @Override
    public ClassType superclass() {
        return null;
    }


    @Override
    public List allInterfaces() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
        // No-op
    }


    @Override
    public List interfaces() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public List subclasses() {
        return Collections.EMPTY_LIST;
    }




    /**
     * Writes the name followed by its exception reference, the order decode reads them in.
     */
    public void encode(BinaryEncoder encoder) throws IOException {
        encoder.writeUTF(name);
        encoder.writeDeferredReference(nameException);
    }


    public void decode(BinaryDecoder encoder) throws IOException {
        this.name = encoder.readUTF();
        nameException = encoder.readDeferredReference();
    }
    
    public byte getClassIdentifier() 
    {
        return 46;
    }

    @Override
    public boolean isProtected() {
        return false;
    }


    @Override
    public boolean isPublic() {
        return false;
    }


    @Override
    public boolean isPackagePrivate() {
        return false;
    }


    @Override
    public boolean isPrivate() {
        return false;
    }
    

    @Override
    public ClassLoaderReference classLoader() {
        return null;
    }

    @Override
    public String sourceName() throws AbsentInformationException {
        throw new AbsentInformationException("No information");
    }


    @Override
    public int modifiers() {
        return 0;
    }

    /**
     * The recorded exception is checked before the name is returned, so a failed capture surfaces
     * here rather than as a null name.
     */
    @Override
    public String name() {
        checkRuntimeException(nameException);
        return this.name;
    }


    @Override
    public boolean isFinal() {
        return false;
    }

    @Override
    public boolean isPrepared() {
        return false;
    }


    @Override
    public boolean isStatic() {
        return false;
    }


    @Override
    public boolean isAbstract() {
        return false;
    }


    @Override
    public boolean failedToInitialize() {
        return false;
    }


    @Override
    public List fields() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public boolean isVerified() {
        return false;
    }


    @Override
    public boolean isInitialized() {
        return false;
    }


    @Override
    public Field fieldByName(String fieldName) {
        return null;
    }

    @Override
    public List methods() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public List visibleFields() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public List allFields() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public List methodsByName(String name) {
        return Collections.EMPTY_LIST;
    }


    @Override
    public List visibleMethods() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public List allMethods() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public Map getValues(List fields) {
        return Collections.EMPTY_MAP;
    }


    @Override
    public List nestedTypes() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public Value getValue(Field field) {
        return null;
    }


    @Override
    public ClassObjectReference classObject() {
        return null;
    }


    /**
     * An empty list rather than AbsentInformationException, so callers cannot tell a class with no
     * code apart from one with no recorded line data.
     */
    @Override
    public List allLineLocations() throws AbsentInformationException {
        return Collections.EMPTY_LIST;
    }

    @Override
    public List locationsOfLine(int lineNumber) throws AbsentInformationException {
        return Collections.EMPTY_LIST;

    }

    /**
     * Returns null even though a name is recorded, so callers needing a signature must build it
     * from name() themselves.
     */
    @Override
    public String signature() {
        return null;
    }


    @Override
    public VirtualMachine virtualMachine() {
        return null;
    }


}
