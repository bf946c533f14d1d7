/*
 * Stands in for a JDI ArrayType with only its name, component type name and component type
 * recorded. The constructor reads those three values from the live mirror, keeping a registry
 * exception reference in place of any value whose query throws. encode and decode move just these
 * values, in the same order. Nearly every other ReferenceType query returns a fixed empty list,
 * empty map, false, zero or null, so callers see an array type with no fields, methods, loader or
 * class object.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.Field;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;
import com.sun.jdi.Value;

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

public class DumpedMinimalArrayType extends DumpedArrayType {
   
    public static final int COMPLEXITY = 0;
    
       
    private String name;
    private DeferredReference nameException;
    
    public DumpedMinimalArrayType() {
    }
    
    
    /**
     * Each of the three queries has its own try block, so a failing name() still leaves the
     * component values captured.
     */
    public DumpedMinimalArrayType(PendingDumpTask task,
            ObjectRegistry registry) {
        ArrayType at = (ArrayType) task.getJDIObject();
       
        try {
            this.componentTypeName = at.componentTypeName();
        } catch (Exception e) {
            componentTypeNameException = registry.lookup(e);
        }
        
        try {
            // componentType shares one slot for value and failure, which is why componentType()
            // checks that same field before dereferencing it.
            this.componentType = DumpedType.getSpecificDeferredReference(registry, at.componentType());
        } catch (Exception e) {
            componentType = registry.lookup(e);
        }
        
        try {
            this.name = at.name();
        } catch (Exception e) {
            this.nameException = registry.lookup(e);
        }
    }
    
    @Override
    public IntList getForwardReferences() {
        // Adds nameException to whatever the superclass collects.
        IntList fRef = super.getForwardReferences();
        fRef.add(nameException);
        return fRef;
    }

    /**
     * Writes only these five values; decode reads them back in exactly this sequence, so the two
     * methods must change together.
     */
    public void encode(BinaryEncoder encoder) throws IOException {
        encoder.writeUTF(this.name);
        encoder.writeDeferredReference(nameException);
        encoder.writeUTF(componentTypeName);
        encoder.writeDeferredReference(componentTypeNameException);

        encoder.writeDeferredReference(componentType);
    }


    public void decode(BinaryDecoder encoder) throws IOException {
        name = encoder.readUTF();
        nameException = encoder.readDeferredReference();
        componentTypeName = encoder.readUTF();
        componentTypeNameException = encoder.readDeferredReference();

        componentType = encoder.readDeferredReference();
    }


    @Override
    public ArrayReference newInstance(int length) {
        return null;
    }


    public String componentTypeName() {
        checkRuntimeException(componentTypeNameException);
        return componentTypeName;
    }


    
    @SuppressWarnings("unchecked")
    public String componentSignature() {
        return null;
    }


    public Type componentType() throws ClassNotLoadedException {
        // The reference is checked first because it may hold the failure from at.componentType()
        // instead of a type.
        checkRuntimeException(componentType);
        return (Type) componentType.getReference();
    }
    
    
    public byte getClassIdentifier() 
    {
        return 48;
    }


    /**
     * Every instance compares as equal to any other reference type here, so sorting a mixed list
     * leaves these entries wherever they started.
     */
    @Override
    public int compareTo(ReferenceType o) {
        return 0;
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

    /**
     * Throws rather than returning null, so callers take the same path as for a class compiled
     * without source information.
     */
    @Override
    public String sourceName() throws AbsentInformationException {
        throw new AbsentInformationException("No information");
    }


    @Override
    public int modifiers() {
        return 0;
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


    @SuppressWarnings("unchecked")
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

    @SuppressWarnings("unchecked")
    public List methods() {
        return Collections.EMPTY_LIST;
    }


    @SuppressWarnings("unchecked")
    public List visibleFields() {
        return Collections.EMPTY_LIST;
    }


    @SuppressWarnings("unchecked")
    public List allFields() {
        return Collections.EMPTY_LIST;
    }


    @SuppressWarnings("unchecked")
    public List methodsByName(String name) {
        return Collections.EMPTY_LIST;
    }


    @SuppressWarnings("unchecked")
    public List visibleMethods() {
        return Collections.EMPTY_LIST;
    }


    @SuppressWarnings("unchecked")
    public List allMethods() {
        return Collections.EMPTY_LIST;
    }


    @SuppressWarnings("unchecked")
    public Map getValues(List fields) {
        return Collections.EMPTY_MAP;
    }


    @SuppressWarnings("unchecked")
    public List nestedTypes() {
        return Collections.EMPTY_LIST;
    }


    @Override
    public Value getValue(Field field) {
        return null;
    }


    /**
     * Equal only to itself.
     */
    public boolean equals(Object obj) {
        return obj == this;
    }

    @Override
    public ClassObjectReference classObject() {
        return null;
    }


    @SuppressWarnings("unchecked")
    public List allLineLocations() throws AbsentInformationException {
        return Collections.EMPTY_LIST;
    }

    @SuppressWarnings("unchecked")
    public List locationsOfLine(int lineNumber) throws AbsentInformationException {
        return Collections.EMPTY_LIST;
    }
}
