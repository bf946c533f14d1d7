/*
 * Captures a JDI Method into a serializable snapshot and later answers the Method interface from
 * that snapshot. The constructor queries the live mirror once. It turns each related mirror into a
 * DeferredReference through the ObjectRegistry. When a query throws, it stores the registry's
 * reference for that exception, either in the paired ...Exception field or, for location and
 * returnType, in the value field itself. encode and decode move the same fields in the same order.
 * The accessors later rethrow a recorded failure, or lazily turn the deferred arrays into cached
 * lists and drop each array once it is turned.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidCodeIndexException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.NativeMethodException;
import com.sun.jdi.Type;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedMethod extends DumpedTypeComponent implements Method 
{ 
    public static final int COMPLEXITY = 0; 

    /**
     * Holds either the method's location or, if m.location() threw, the registry's reference for
     * that exception; location() reads both cases from this one slot.
     */
    private DeferredReference location;

    private String returnTypeName;
    /**
     * Like location, this slot holds the resolved return type or the exception from
     * m.returnType(), and returnType() passes it to checkException before dereferencing it.
     */
    private DeferredReference returnType; 

    /**
     * Set to null when argumentTypeNames() threw, with the failure kept in
     * argumentTypeNamesException instead.
     */
    private String[] argumentTypeNames;
    private DeferredReference argumentTypeNamesException;
    
    private DeferredReference[] argumentTypes;
    private DeferredReference argumentTypesException;
    
    /**
     * Built from argumentTypes on the first argumentTypes() call; being transient it is never
     * encoded, so after decode it is rebuilt from the restored array.
     */
    private transient List resolvedArgumentTypes;
    
    private boolean isConstructor;
    private boolean isStaticInitializer;
    
    /**
     * Filled and serialized only when DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS is set, otherwise
     * left null.
     */
    private DeferredReference[] allLineLocations;
    private DeferredReference allLineLocationsException; // Can happen if no debug info
    
    private transient List resolvedAllLineLocations;
    
    private DeferredReference[] variables;
    private DeferredReference variablesException; // Can happen if compiled without local variable debug info
    
    private transient List resolvedVariables;
    
    private DeferredReference[] arguments;
    private DeferredReference argumentsException;

    private transient List resolvedArguments;
    
    /**
     * Keys a method by its declaring type's gid plus name plus JNI signature, so overloads such as
     * foo(I)V and foo(J)V in one class get distinct keys, while the same method reached twice maps
     * to one key.
     */
    public static HashKey hash(ObjectRegistry registry,  Method aMirror)
    {
        DeferredReference dr = DumpedReferenceType.getSpecificDeferredReference(registry, aMirror.declaringType());
        HashKey hash = new HashKey(dr.gid);
        hash.add(aMirror.name());
        hash.add(aMirror.signature());
        return hash;
    }

    
    public DumpedMethod() {
    }

    @Override
    public IntList getForwardReferences() {
        // Appends every deferred reference this class holds, including exception slots and each
        // element of the reference arrays, after the ones collected by the superclass; the plain
        // string fields have nothing to add.
        IntList fRef = super.getForwardReferences();
        fRef.add(location);
        fRef.add(returnType);
        fRef.add(argumentTypeNamesException);
        fRef.add(argumentTypes);
        fRef.add(argumentTypesException);
        fRef.add(allLineLocations);
        fRef.add(allLineLocationsException);
        fRef.add(variables);
        fRef.add(variablesException);
        fRef.add(arguments);
        fRef.add(argumentsException);
        return  fRef;
    }
    
    public DumpedMethod(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        
        // Each query below sits in its own try block, so one failing call (for example missing
        // debug info) records its exception and leaves the other fields to be captured normally.
        Method m = (Method) task.getJDIObject();
        try {
            location = DumpedLocation.getSpecificDeferredReference(registry, m.location());
        } catch (Exception e) {
            location = registry.lookup(e);
        }
        // Unlike the other queries, returnTypeName, isConstructor and isStaticInitializer are read
        // without a catch, so an exception from them escapes the constructor.
        this.returnTypeName = m.returnTypeName();
        try {
            this.returnType = DumpedType.getSpecificDeferredReference(registry, m.returnType());
        } catch (Exception e) {
            returnType = registry.lookup(e);
        }
        
        try {
            // Copies the JDI list into an array of the same size; on any exception part way
            // through, the half-filled array is discarded and set to null.
            List rawList = m.argumentTypeNames();
            argumentTypeNames = new String[rawList.size()];
            Iterator iterator = rawList.iterator();
            int i=0;
            while (iterator.hasNext())
            {
                argumentTypeNames[i++] = (String)iterator.next();
            }
        } catch (Exception e) {
            argumentTypeNamesException = registry.lookup(e);
            argumentTypeNames = null;
        }
        
        
        try {
            List rawList = m.argumentTypes();
            argumentTypes = new DeferredReference[rawList.size()];
            Iterator iterator = rawList.iterator();
            int i=0;
            while (iterator.hasNext())
            {
                // Each type is registered through DumpedType so the array stores only references;
                // the Type objects are obtained later by resolveArgumentTypes().
                this.argumentTypes[i++] = DumpedType.getSpecificDeferredReference(registry, (Type)iterator.next());
            }
        } catch (Exception e) {
            argumentTypesException = registry.lookup(e);
            argumentTypes = null;
        }

        isConstructor = m.isConstructor();
        this.isStaticInitializer = m.isStaticInitializer();
        
        
        // The same flag guards encode, decode and the line-location accessors, so it must have one
        // value for both writing and reading a dump.
        if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
            try {
                List rawList = m.allLineLocations();
                this.allLineLocations = new DeferredReference[rawList.size()];
                Iterator iterator = rawList.iterator();
                int i=0;
                while (iterator.hasNext())
                {
                    this.allLineLocations[i++] = DumpedLocation.getSpecificDeferredReference(registry, (Location)iterator.next());
                }
                
            } catch (Exception e) {
                allLineLocationsException = registry.lookup(e);
                allLineLocations = null;
            }
        }
        
        
        try {
            List rawList = m.variables();
            variables = new DeferredReference[rawList.size()];
            Iterator iterator = rawList.iterator();
            int i=0;
            while (iterator.hasNext())
            {
                LocalVariable lv = (LocalVariable)iterator.next();
                
                // The key also takes this method's gid.
                variables[i++] = registry.lookup(DumpedLocalVariable.class,
                        lv, 
                        DumpedLocalVariable.hash(registry, lv, task.getGid()), 
                        ObjectRegistry.DEPTH_SHALLOW);
             }
            
        } catch (Exception e) {
            variablesException = registry.lookup(e);
            variables = null;
        }
        
        try {
            List rawList = m.arguments();
            arguments = new DeferredReference[rawList.size()];
            Iterator iterator = rawList.iterator();
            int i=0;
            while (iterator.hasNext())
            {
                LocalVariable lv = (LocalVariable)iterator.next();
                
                arguments[i++] = registry.lookup(DumpedLocalVariable.class,
                        lv, 
                        DumpedLocalVariable.hash(registry, lv, task.getGid()), 
                        ObjectRegistry.DEPTH_SHALLOW);
            }
        } catch (Exception e) {
            argumentsException = registry.lookup(e);
            arguments = null;
        }        
    }



    /**
     * The write order here is the exact read order of decode; adding or reordering a field means
     * changing both, or later fields will be read from the wrong bytes.
     */
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeDeferredReference(location);
        encoder.writeUTF(returnTypeName);
        encoder.writeDeferredReference(returnType);
        encoder.writeStringArray(argumentTypeNames);
        encoder.writeDeferredReference(argumentTypeNamesException);
        encoder.writeDeferredReferenceArray(argumentTypes);
        encoder.writeDeferredReference(argumentTypesException);
        encoder.writeBoolean(isConstructor);
        encoder.writeBoolean(isStaticInitializer);
        // Skipped entirely when the flag is off, so no placeholder bytes are written for the line
        // locations.
        if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
            encoder.writeDeferredReferenceArray(allLineLocations);
            encoder.writeDeferredReference(allLineLocationsException);
        }
        encoder.writeDeferredReferenceArray(variables);
        encoder.writeDeferredReference(variablesException);
        encoder.writeDeferredReferenceArray(arguments);
        encoder.writeDeferredReference(argumentsException);
    }



    public void decode(BinaryDecoder encoder) throws IOException {
        super.decode(encoder);
        location = encoder.readDeferredReference();
        returnTypeName = encoder.readUTF();
        returnType = encoder.readDeferredReference();
        argumentTypeNames = encoder.readStringArray();
        argumentTypeNamesException = encoder.readDeferredReference();
        argumentTypes = encoder.readDeferredReferenceArray();
        argumentTypesException = encoder.readDeferredReference();
        isConstructor = encoder.readBoolean();
        isStaticInitializer = encoder.readBoolean();
        // Must follow the same flag check as encode; a mismatch shifts every later read by the two
        // skipped values.
        if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
            allLineLocations = encoder.readDeferredReferenceArray();
            allLineLocationsException = encoder.readDeferredReference();
        }
        variables = encoder.readDeferredReferenceArray();
        variablesException = encoder.readDeferredReference();
        arguments = encoder.readDeferredReferenceArray();
        argumentsException = encoder.readDeferredReference();
}



    public byte getClassIdentifier() 
    {
        return 24;
    }
 
    
    /**
     * Rethrows a recorded failure: an AbsentInformationException or ClassNotLoadedException is
     * thrown as itself, any other exception is wrapped in an UnsupportedOperationException
     * carrying its message, and a null or non-exception reference returns normally.
     */
    private void checkException(DeferredReference per) throws AbsentInformationException, ClassNotLoadedException {
        if(per != null && per instanceof DeferredExceptionReference) {
            Exception e = ((DeferredExceptionReference)per).getException();
            if(e instanceof AbsentInformationException) {
                throw (AbsentInformationException)e;
            }
            else if(e instanceof ClassNotLoadedException) {
                throw (ClassNotLoadedException)e;
            }
            else {
                throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
            }
        }
    }
    
    
    /**
     * Each resolve helper works only when the array exists and no exception was recorded, fills
     * the transient list through resolve(), then nulls the array so later calls keep the cached
     * list instead of building it again.
     */
    private void resolveAllLineLocations() {
        if (allLineLocations != null && allLineLocationsException == null) {
            resolvedAllLineLocations = new ArrayList(allLineLocations.length);
            resolve(allLineLocations, resolvedAllLineLocations);
            allLineLocations = null;
        }
    }
    
    private void resolveArguments() {
        if (arguments != null && argumentsException == null) {
            resolvedArguments = new ArrayList(arguments.length);
            resolve(arguments, resolvedArguments);
            arguments = null;
        }
    }
    
    private void resolveVariables() {
        if (variables != null && variablesException == null) {
            resolvedVariables = new ArrayList(variables.length);
            resolve(variables, resolvedVariables);
            variables = null;
        }
    }
    
    private void resolveArgumentTypes() {
        if (argumentTypes != null && argumentTypesException == null) {
            resolvedArgumentTypes = new ArrayList(argumentTypes.length);
            resolve(argumentTypes, resolvedArgumentTypes);
            argumentTypes = null;
        }
    }
    
    
    
    @Override
    public Location location() {
        // location holds either the value or the failure, so the same field is checked and then
        // dereferenced.
        checkRuntimeException(location);
        return location == null ? null : (Location) location.getReference();
    }


    public int compareTo(Method o) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }


    public String returnTypeName() {
        return returnTypeName;
    }


    /**
     * ClassNotLoadedException propagates to the caller, while a recorded
     * AbsentInformationException is swallowed because this method cannot declare it.
     */
    public Type returnType() throws ClassNotLoadedException {
        try {
            checkException(returnType);
        } catch (AbsentInformationException e) {
            // Ignored
        }
        return returnType == null ? null : (Type) returnType.getReference();
    }

    /**
     * Builds a fresh list on every call, so callers may modify the result without touching the
     * stored array.
     */
    public List argumentTypeNames() {
        checkRuntimeException(argumentTypeNamesException);
        List aList = new ArrayList(argumentTypeNames.length);
        
        for (int i = 0; i < argumentTypeNames.length; i++) {
            aList.add(argumentTypeNames[i]);
        }
        return aList;
    }
    
    /**
     * The recorded exception is checked before resolving, so a ClassNotLoadedException surfaces
     * here on each call rather than as an empty list.
     */
    public List argumentTypes() throws ClassNotLoadedException {
        try {
            checkException(argumentTypesException);
        } catch (AbsentInformationException e) {
            // Ignored
        }
        resolveArgumentTypes();
        return resolvedArgumentTypes;
    }


    public boolean isAbstract() {
        checkRuntimeException(modifiersException);
        return Modifier.isAbstract(modifiers);
    }


    public boolean isSynchronized() {
        checkRuntimeException(modifiersException);
        return Modifier.isSynchronized(modifiers);
    }


    public boolean isNative() {
        checkRuntimeException(modifiersException);
        return Modifier.isNative(modifiers);
    }


    public boolean isBridge() {
        // The JVM access flags give bridge methods 0x0040 and varargs methods 0x0080.
        checkRuntimeException(modifiersException);
        return (modifiers & 0x0040) != 0;
    }


    public boolean isVarArgs() {
        checkRuntimeException(modifiersException);
        return (modifiers & 0x0080) != 0;
    }


    public boolean isObsolete() {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }


    public boolean isConstructor() {
        return isConstructor;
    }


    public boolean isStaticInitializer() {
        return this.isStaticInitializer;
    }


    /**
     * With the flag off, this returns an empty list rather than throwing, and locationsOfLine and
     * locationOfCodeIndex treat that as having no locations.
     */
    public List allLineLocations() throws AbsentInformationException {
        if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
            try {
                checkException(allLineLocationsException);
            } catch (ClassNotLoadedException e) {
                // Let's ignore this.
            }
            resolveAllLineLocations();
            return resolvedAllLineLocations;
        } else {
            return Collections.EMPTY_LIST;
        }
    }


    public List allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
        throw new UnsupportedOperationException("Operation not supported in this context");

    }

    
    public List locationsOfLine(String stratum, String sourceName, int lineNumber) throws AbsentInformationException {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    @SuppressWarnings("unchecked")
    public List/*<Location>*/ locationsOfLine(int lineNumber) throws AbsentInformationException {
        if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
            Iterator iterator = allLineLocations().iterator();
            List theLocations = new ArrayList();
            while (iterator.hasNext()) {
                Location thisLocation = (Location) iterator.next();
                if (thisLocation.lineNumber() == lineNumber) {
                    theLocations.add(thisLocation);
                }
            }
            // A line with no code gives an empty list.
            return theLocations;
        } else {
            return Collections.EMPTY_LIST;
        }
    }
    

    /**
     * Matches only an exact code index, so with locations at indexes 0 and 5 a request for 3
     * throws; a missing-information failure is swallowed here and also ends in
     * InvalidCodeIndexException.
     */
    public Location locationOfCodeIndex(long codeIndex) {
        if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
            try {
                // Linear search through all line locations
                Iterator iterator = allLineLocations().iterator();
                while (iterator.hasNext()) {
                    Location thisLocation = (Location) iterator.next();
                    if (thisLocation.codeIndex() == codeIndex) {
                        return thisLocation;
                    }
                }
            } catch (AbsentInformationException e) {
            }
            throw new InvalidCodeIndexException("No locations found for specified code index");
        } else {
            throw new InvalidCodeIndexException("No locations found for specified code index");
        }
    }

    /**
     * A recorded ClassNotLoadedException is ignored, while AbsentInformationException, which is
     * common for classes compiled without local variable tables, is rethrown.
     */
    public List variables() throws AbsentInformationException {
        try {
            checkException(variablesException);
        } catch (ClassNotLoadedException e) {
            // Let's ignore this.
        }
        resolveVariables();
        return resolvedVariables;
    }


    /**
     * Native methods are rejected before any lookup; otherwise every variable whose name equals
     * the argument is returned, so two same-named locals in different scopes both appear.
     */
    public List variablesByName(String name) throws AbsentInformationException {
        if (isNative()) {
            throw new NativeMethodException("Inapproprate for a native method");
        }
        Iterator iterator = variables().iterator();
        List theVariables = new ArrayList();
        while (iterator.hasNext()) {
            LocalVariable lv = (LocalVariable) iterator.next();
            if (name.equals(lv.name())) {
                theVariables.add(lv);
            }
        }
        return theVariables;
    }


    /**
     * Resolves through the same cached-list pattern as variables(), with the list built from the
     * arguments array.
     */
    public List arguments() throws AbsentInformationException {
        try {
            checkException(argumentsException);
        } catch (ClassNotLoadedException e) {
            // Let's ignore this.
        }
        resolveArguments();
        return resolvedArguments;
    }


    public byte[] bytecodes() {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }

}
