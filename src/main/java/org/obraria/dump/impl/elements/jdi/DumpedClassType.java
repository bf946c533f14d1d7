/*
 * Snapshots a JDI class mirror into a serializable record and answers the ClassType queries from
 * that record once it has been read back. The constructor asks the live mirror for its superclass,
 * direct interfaces, all interfaces and subclasses. It turns each one into a DeferredReference
 * through the registry, or stores a reference to the thrown exception instead. encode and decode
 * move those references in one fixed order, and the list getters turn the reference arrays into
 * lists of mirrors on first use. Operations that would act on a running program throw
 * UnsupportedOperationException.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.io.IOException;
import java.util.ArrayList;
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

public class DumpedClassType extends DumpedReferenceType implements ClassType {
    
    /**
     * Passed as the depth argument when looking up the superclass and subclasses, whereas
     * interfaces are looked up with ObjectRegistry.DEPTH_SHALLOW.
     */
    public static final int COMPLEXITY = 0;
    private DeferredReference superclass;
    private DeferredReference[] interfaces;
    private DeferredReference interfacesException;
    /**
     * Filled lazily by resolveInterfaces from the interfaces array. It is transient and absent
     * from encode, so after decode it is rebuilt from the array.
     */
    private transient List resolvedInterfaces;
    private DeferredReference[] allInterfaces;
    private DeferredReference allInterfacesException;
    private transient List resolvedAllInterfaces;
    private DeferredReference[] subclasses;
    private DeferredReference subclassesException;
    private transient List resolvedSubclasses;
    
    /**
     * Delegates to the reference-type hash, so a class mirror is keyed the same way as any other
     * reference type.
     */
    public static HashKey hash(ObjectRegistry registry, ClassType aMirror) {
        return DumpedReferenceType.hash(registry, aMirror);
    }
    
    
    public DumpedClassType() {
    }

    /**
     * Lists the seven references that encode writes, on top of the inherited ones. A new reference
     * field must be added here, in encode and in decode together.
     */
    @Override
    public IntList getForwardReferences() {
        IntList fRef = super.getForwardReferences();
        fRef.add(superclass);
        fRef.add(interfaces);
        fRef.add(interfacesException);
        fRef.add(allInterfaces);
        fRef.add(allInterfacesException);
        fRef.add(subclasses);
        fRef.add(subclassesException);
        return fRef;
    }

    
    public DumpedClassType(PendingDumpTask task, ObjectRegistry registry) {
        super(task, registry);
        ClassType ct = (ClassType)task.getJDIObject();
        try {
            ClassType sc = ct.superclass();
            superclass = registry.lookup(DumpedClassType.class, sc, DumpedClassType.hash(registry, sc), COMPLEXITY);
        } catch(Exception e) {
            // On failure the exception's reference takes the same superclass slot, and
            // superclass() checks that slot before casting it.
            superclass = registry.lookup(e);
        }
        try {
            List raw = ct.interfaces();
            // The array is sized from the list before filling, and the index advances with the
            // iterator, so slot i holds the i-th interface in the order JDI returned them.
            interfaces = new DeferredReference[raw.size()];
            Iterator iterator = raw.iterator();
            for(int i = 0; iterator.hasNext(); i++) {
                InterfaceType it = (InterfaceType)iterator.next();
                interfaces[i] = registry.lookup(DumpedInterfaceType.class, it, DumpedInterfaceType.hash(registry, it), ObjectRegistry.DEPTH_SHALLOW);
            }
        } catch(Exception e) {
            interfacesException = registry.lookup(e);
            // Clearing the array leaves only the exception reference, which interfaces() checks
            // before any resolution.
            interfaces = null;
        }
        try {
            List raw = ct.allInterfaces();
            allInterfaces = new DeferredReference[raw.size()];
            Iterator iterator = raw.iterator();
            for(int i = 0; iterator.hasNext(); i++) {
                InterfaceType it = (InterfaceType)iterator.next();
                allInterfaces[i] = registry.lookup(DumpedInterfaceType.class, it, DumpedInterfaceType.hash(registry, it), ObjectRegistry.DEPTH_SHALLOW);
            }
        } catch(Exception e) {
            allInterfacesException = registry.lookup(e);
            allInterfaces = null;
        }
        try {
            List raw = ct.subclasses();
            subclasses = new DeferredReference[raw.size()];
            Iterator iterator = raw.iterator();
            for(int i = 0; iterator.hasNext(); i++) {
                ClassType classType = (ClassType)iterator.next();
                subclasses[i] = registry.lookup(DumpedClassType.class, classType, DumpedClassType.hash(registry, classType), COMPLEXITY);
            }
        } catch(Exception e) {
            subclassesException = registry.lookup(e);
            subclasses = null;
        }
    }
    
    /**
     * Writes the fields in exactly the order decode reads them, after the superclass's data, so
     * the two methods must change in step.
     */
    @Override
    public void encode(BinaryEncoder encoder) throws IOException {
        super.encode(encoder);
        encoder.writeDeferredReference(superclass);
        encoder.writeDeferredReferenceArray(interfaces);
        encoder.writeDeferredReference(interfacesException);
        encoder.writeDeferredReferenceArray(allInterfaces);
        encoder.writeDeferredReference(allInterfacesException);
        encoder.writeDeferredReferenceArray(subclasses);
        encoder.writeDeferredReference(subclassesException);
    }

    @Override
    public void decode(BinaryDecoder decoder) throws IOException {
        super.decode(decoder);
        superclass = decoder.readDeferredReference();
        interfaces = decoder.readDeferredReferenceArray();
        interfacesException = decoder.readDeferredReference();
        allInterfaces = decoder.readDeferredReferenceArray();
        allInterfacesException = decoder.readDeferredReference();
        subclasses = decoder.readDeferredReferenceArray();
        subclassesException = decoder.readDeferredReference();
    }

    /**
     * Tag for this element kind; every element class shown here returns a different number.
     */
    public byte getClassIdentifier() {
        return 11;
    }

    /**
     * Rethrows a stored AbsentInformationException and turns any other stored exception into
     * UnsupportedOperationException carrying only its message. A null or ordinary reference passes
     * through.
     */
    private void checkException(DeferredReference per) throws AbsentInformationException {
        if (per != null) {
            if (per instanceof DeferredExceptionReference) {
                Exception e = ((DeferredExceptionReference)per).getException();
                if (e instanceof AbsentInformationException) {
                    throw (AbsentInformationException)e;
                } else {
                    throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Does nothing when the array is null or an exception was recorded. Otherwise it copies the
     * resolved mirrors into a new list and nulls the array, so later calls keep returning the
     * cached list without resolving again.
     */
    private void resolveInterfaces() {
        if (interfaces != null) {
            if (interfacesException == null) {
                resolvedInterfaces = new ArrayList(interfaces.length);
                resolve(interfaces, resolvedInterfaces);
                interfaces = null;
            }
        }
    }
    
    private void resolveAllInterfaces() {
        if (allInterfaces != null) {
            if (allInterfacesException == null) {
                resolvedAllInterfaces = new ArrayList(allInterfaces.length);
                resolve(allInterfaces, resolvedAllInterfaces);
                allInterfaces = null;
            }
        }
    }
    
    private void resolveSubclasses() {
        if (subclasses != null) {
            if (subclassesException == null) {
                resolvedSubclasses = new ArrayList(subclasses.length);
                resolve(subclasses, resolvedSubclasses);
                subclasses = null;
            }
        }
    }
    
    
    /**
     * Returns null when no superclass reference is held; otherwise the reference resolves to a
     * mirror that is cast to ClassType.
     */
    public ClassType superclass() {
        checkRuntimeException(superclass);
        return superclass != null ? (ClassType)superclass.getReference() : null;
    }
    
    /**
     * The exception check runs first, so a failure recorded at capture time surfaces before any
     * resolution is tried.
     */
    public List interfaces() {
        checkRuntimeException(interfacesException);
        resolveInterfaces();
        return resolvedInterfaces;
    }
    
    public List allInterfaces() {
        checkRuntimeException(allInterfacesException);
        resolveAllInterfaces();
        return resolvedAllInterfaces;
    }
    
    public List subclasses() {
        checkRuntimeException(subclassesException);
        resolveSubclasses();
        return resolvedSubclasses;
    }
    
    /**
     * Changing a static field, invoking a method and creating an instance are not available on the
     * snapshot, so each throws.
     */
    public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public Value invokeMethod(ThreadReference thread, Method method, List arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    public ObjectReference newInstance(ThreadReference thread, Method method, List arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    /**
     * Method lookup by name is not answered from the snapshot either.
     */
    public Method concreteMethodByName(String name, String signature) {
        throw new UnsupportedOperationException("Operation not supported in this context");
    }
    
    /**
     * An enum class is one whose direct superclass is java.lang.Enum.
     */
    public boolean isEnum() {
        // Example: for enum Color the superclass resolves to java.lang.Enum and the result is
        // true. An enum constant with its own body has Color as its superclass, so for that class
        // the result is false.
        ClassType sc = superclass();
        return sc != null && "java.lang.Enum".equals(sc.name());
    }

}
