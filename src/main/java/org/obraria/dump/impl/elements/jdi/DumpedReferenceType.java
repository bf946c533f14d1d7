/*
 * Captures a JDI reference type into a serializable snapshot and later answers the ReferenceType
 * interface from that snapshot. The constructor queries the live mirror once per property, stores
 * related mirrors as registry deferred references, and records any failure as an exception
 * reference beside the value it replaces. encode and decode write and read the same fields in one
 * fixed order. The line-location block is written and read only when
 * DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS is set. Accessors first pass the matching failure
 * reference to a check, and list accessors turn their reference arrays into lists on first use;
 * queries the constructor never captures throw UnsupportedOperationException.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedReferenceType extends DumpedType implements ReferenceType {

    public static final int COMPLEXITY = 1;

    /**
     * Starts from the superclass list and adds every deferred reference this object holds: each
     * captured array, each failure reference, both halves of every field-value pair, and the class
     * loader and class object. Strings and primitives such as name, sourceName and modifiers are
     * not references and are left out.
     */
    public IntList getForwardReferences() {
	final IntList fRef = super.getForwardReferences();

	fRef.add(fields);
	fRef.add(fieldsException);
	fRef.add(allFields);
	fRef.add(allFieldsException);
	fRef.add(visibleFields);
	fRef.add(visibleFieldsException);
	fRef.add(methods);
	fRef.add(methodsException);
	fRef.add(visibleMethods);
	fRef.add(visibleMethodsException);
	fRef.add(allMethods);
	fRef.add(allMethodsException);
	fRef.add(allLineLocations);
	fRef.add(allLineLocationsException);

	// The pair array is null when capturing the static values failed, so only the failure
	// reference is added in that case.
	if (fieldValueMappings != null) {
	    for (int i=0; i<fieldValueMappings.length; i++) {
		fRef.add(fieldValueMappings[i].field);
		fRef.add(fieldValueMappings[i].value);
	    }
	}
	fRef.add(fieldValueMappingsException);
	fRef.add(modifiersException);
	fRef.add(isPreparedException);
	fRef.add(isVerifiedException);
	fRef.add(isInitializedException);
	fRef.add(isPackagePrivateException);
	fRef.add(nestedTypes);
	fRef.add(nestedTypesException);
	fRef.add(nameException);
	fRef.add(sourceNameException);
	fRef.add(classLoader);
	fRef.add(classObject);
	fRef.add(failedToInitializeException);
	return fRef;
    }

    /**
     * Captures nothing; every field stays null, false or zero until decode assigns it.
     */
    public DumpedReferenceType() {
    }

    /**
     * Each JDI query sits in its own try block, so a call that throws records its exception
     * through registry.lookup(e) and leaves the other captured properties intact.
     */
    public DumpedReferenceType(final PendingDumpTask task, final ObjectRegistry registry) {
	super(task, registry);

	final ReferenceType rt = (ReferenceType) task.getJDIObject();

	try {
	    final List rawFields = rt.fields();

	    // The array is sized before iteration starts, so a failure partway through would leave
	    // trailing null slots; the catch below discards it.
	    fields = new DeferredReference[rawFields.size()];

	    Iterator iterator = rawFields.iterator();

	    int i = 0;
	    while (iterator.hasNext()) {
		final Field aField = (Field) iterator.next();

		fields[i++] = registry.lookup(DumpedField.class, aField, DumpedField.hash(registry, aField), ObjectRegistry.DEPTH_SHALLOW);
	    }
	} catch (Exception e) {
	    fieldsException = registry.lookup(e);
	    // Clears any partly filled array so that either the list or its failure reference is kept,
	    // not a mix of both.
	    fields = null;
	}

	try {
	    final List rawFields = rt.allFields();

	    allFields = new DeferredReference[rawFields.size()];

	    final Iterator iterator = rawFields.iterator();

	    int i = 0;
	    while (iterator.hasNext()) {
		final Field aField = (Field) iterator.next();

		allFields[i++] = registry.lookup(DumpedField.class, aField, DumpedField.hash(registry, aField), ObjectRegistry.DEPTH_SHALLOW);
	    }
	} catch (Exception e) {
	    allFieldsException = registry.lookup(e);
	    allFields = null;
	}

	try {
	    final List rawFields = rt.visibleFields();

	    visibleFields = new DeferredReference[rawFields.size()];

	    final Iterator iterator = rawFields.iterator();

	    int i = 0;
	    while (iterator.hasNext()) {
		final Field aField = (Field) iterator.next();

		visibleFields[i++] = registry.lookup(DumpedField.class, aField, DumpedField.hash(registry, aField), ObjectRegistry.DEPTH_SHALLOW);
	    }
	} catch (Exception e) {
	    visibleFieldsException = registry.lookup(e);
	    visibleFields = null;
	}

	try {
	    final List rawMethods = rt.methods();

	    methods = new DeferredReference[rawMethods.size()];

	    final Iterator iterator = rawMethods.iterator();

	    int i = 0;
	    while (iterator.hasNext()) {
		final Method aMethod = (Method) iterator.next();

		methods[i++] = registry.lookup(DumpedMethod.class, aMethod, DumpedMethod.hash(registry, aMethod), ObjectRegistry.DEPTH_SHALLOW);
	    }
	} catch (Exception e) {
	    methodsException = registry.lookup(e);
	    methods = null;
	}

	try {
	    final List rawMethods = rt.visibleMethods();

	    visibleMethods = new DeferredReference[rawMethods.size()];

	    final Iterator iterator = rawMethods.iterator();

	    int i = 0;
	    while (iterator.hasNext()) {
		final Method aMethod = (Method) iterator.next();

		visibleMethods[i++] = registry.lookup(DumpedMethod.class, aMethod, DumpedMethod.hash(registry, aMethod), ObjectRegistry.DEPTH_SHALLOW);
	    }
	} catch (Exception e) {
	    visibleMethodsException = registry.lookup(e);
	    visibleMethods = null;
	}

	final Map methodMapping = new HashMap();

	try {
	    final List rawMethods = rt.allMethods();

	    allMethods = new DeferredReference[rawMethods.size()];

	    final Iterator iterator = rawMethods.iterator();

	    int i = 0;
	    while (iterator.hasNext()) {
		final Method aMethod = (Method) iterator.next();
		final DeferredReference dr = registry.lookup(DumpedMethod.class, aMethod, DumpedMethod.hash(registry, aMethod), ObjectRegistry.DEPTH_SHALLOW);

		allMethods[i++] = dr;
		methodMapping.put(aMethod, dr);
	    }
	} catch (Exception e) {
	    allMethodsException = registry.lookup(e);
	    allMethods = null;
	}

	// With the flag off, allLineLocations and its failure reference stay null and are neither
	// encoded nor decoded.
	if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
	    try {
		final List rawLineLocations = rt.allLineLocations();

		allLineLocations = new DeferredReference[rawLineLocations.size()];

		final Iterator iterator = rawLineLocations.iterator();

		int i = 0;
		while (iterator.hasNext()) {
		    // Each location goes through DumpedLocation's own factory rather than a direct
		    // registry lookup.
		    allLineLocations[i++] = DumpedLocation.getSpecificDeferredReference(registry, (Location) iterator.next());
		}
	    } catch (Exception e) {
		allLineLocationsException = registry.lookup(e);
		allLineLocations = null;
	    }
	}

	try {
	    // allFields is queried again here, independently of the allFields array above, to pair
	    // each field with its static value.
	    final List rawFields = rt.allFields();

	    fieldValueMappings = new FieldValueMapping[rawFields.size()];

	    final Iterator iterator = rawFields.iterator();

	    int i = 0;
	    while (iterator.hasNext()) {
		final Field aField = (Field) iterator.next();
		DeferredReference drValue = null;
		final DeferredReference drField = registry.lookup(DumpedField.class, aField, DumpedField.hash(registry, aField), ObjectRegistry.DEPTH_SHALLOW);

		// A per-field try keeps one unreadable value from dropping the whole mapping; the failure
		// is stored in the value slot, and the field still gets its entry.
		try {
		    final Value aValue = rt.getValue(aField);

		    drValue = DumpedValue.getSpecificDeferredReference(registry, aValue);
		} catch (Exception e) {
		    drValue = registry.lookup(e);
		}

		fieldValueMappings[i++] = new FieldValueMapping(drField, drValue);
	    }
	} catch (Exception e) {
	    fieldValueMappingsException = registry.lookup(e);
	    fieldValueMappings = null;
	}

	try {
	    modifiers = rt.modifiers();
	} catch (Exception e) {
	    // Resetting to 0 makes every Modifier test answer false if the stored failure is not
	    // raised.
	    modifiers = 0;
	    modifiersException = registry.lookup(e);
	}

	try {
	    isPrepared = rt.isPrepared();
	} catch (Exception e) {
	    // On failure these booleans keep their default of false; only the failure reference marks
	    // that the value is unknown.
	    isPreparedException = registry.lookup(e);
	}

	try {
	    isVerified = rt.isVerified();
	} catch (Exception e) {
	    isVerifiedException = registry.lookup(e);
	}

	try {
	    isInitialized = rt.isInitialized();
	} catch (Exception e) {
	    isInitializedException = registry.lookup(e);
	}

	try {
	    isPackagePrivate = rt.isPackagePrivate();
	} catch (Exception e) {
	    isPackagePrivateException = registry.lookup(e);
	}

	try {
	    name = rt.name();
	} catch (Exception e) {
	    nameException = registry.lookup(e);
	}

	try {
	    failedToInitialize = rt.failedToInitialize();
	} catch (Exception e) {
	    failedToInitializeException = registry.lookup(e);
	}

	try {
	    sourceName = rt.sourceName();
	} catch (Exception e) {
	    // Set explicitly to null so a failed lookup leaves no partial name behind.
	    sourceName = null;
	    sourceNameException = registry.lookup(e);
	}

	try {
	    final List rawNestedTypes = rt.nestedTypes();

	    nestedTypes = new DeferredReference[rawNestedTypes.size()];

	    final Iterator iterator = rawNestedTypes.iterator();

	    int i = 0;
	    while (iterator.hasNext()) {
		// Nested types go through getSpecificDeferredReference, so each one is stored under its
		// array, class or interface subtype.
		nestedTypes[i++] = getSpecificDeferredReference(registry, (ReferenceType) iterator.next());
	    }
	} catch (Exception e) {
	    nestedTypesException = registry.lookup(e);
	    nestedTypes = null;
	}

	try {
	    final ClassLoaderReference cl = rt.classLoader();

	    // The class loader is looked up with DEPTH_DEEP, unlike every other lookup in this
	    // constructor, which uses DEPTH_SHALLOW.
	    classLoader = registry.lookup(DumpedClassLoaderReference.class, cl, DumpedClassLoaderReference.hash(registry, cl), ObjectRegistry.DEPTH_DEEP);
	} catch (Exception e) {
	    // On failure the same field holds the exception reference instead of a loader, which is
	    // why classLoader() checks this field itself.
	    classLoader = registry.lookup(e);
	}

	try {
	    final ClassObjectReference cor = rt.classObject();

	    classObject = registry.lookup(DumpedClassObjectReference.class, cor, DumpedClassObjectReference.hash(registry, cor), ObjectRegistry.DEPTH_SHALLOW);
	} catch (Exception e) {
	    classObject = registry.lookup(e);
	}
    }

    /**
     * The write order here must match decode exactly. Each array is followed by its failure
     * reference, and the single values follow the same pattern.
     */
    public void encode(BinaryEncoder encoder) throws IOException {
	super.encode(encoder);
	encoder.writeDeferredReferenceArray(fields);
	encoder.writeDeferredReference(fieldsException);
	encoder.writeDeferredReferenceArray(allFields);
	encoder.writeDeferredReference(allFieldsException);
	encoder.writeDeferredReferenceArray(visibleFields);
	encoder.writeDeferredReference(visibleFieldsException);
	encoder.writeDeferredReferenceArray(methods);
	encoder.writeDeferredReference(methodsException);
	encoder.writeDeferredReferenceArray(visibleMethods);
	encoder.writeDeferredReference(visibleMethodsException);
	encoder.writeDeferredReferenceArray(allMethods);
	encoder.writeDeferredReference(allMethodsException);

	// Writer and reader must agree on this flag, or every field after this block is read from the
	// wrong position.
	if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
	    encoder.writeDeferredReferenceArray(allLineLocations);
	    encoder.writeDeferredReference(allLineLocationsException);
	}

	// Writes a count and then field and value pairs; for two fields, that is int 2, field0,
	// value0, field1, value1. A missing array is written as count 0.
	if (fieldValueMappings != null) {
	    encoder.writeInt(fieldValueMappings.length);
	    for (int i=0; i<fieldValueMappings.length; i++) {
		encoder.writeDeferredReference(fieldValueMappings[i].field);
		encoder.writeDeferredReference(fieldValueMappings[i].value);
	    }
	} else {
	    encoder.writeInt(0);
	}
	encoder.writeDeferredReference(fieldValueMappingsException);
	encoder.writeInt(modifiers);
	encoder.writeDeferredReference(modifiersException);
	encoder.writeBoolean(isPrepared);
	encoder.writeDeferredReference(isPreparedException);
	encoder.writeBoolean(isVerified);
	encoder.writeDeferredReference(isVerifiedException);
	encoder.writeBoolean(isInitialized);
	encoder.writeDeferredReference(isInitializedException);
	encoder.writeBoolean(isPackagePrivate);
	encoder.writeDeferredReference(isPackagePrivateException);
	encoder.writeDeferredReferenceArray(nestedTypes);
	encoder.writeDeferredReference(nestedTypesException);
	encoder.writeUTF(name);
	encoder.writeDeferredReference(nameException);
	encoder.writeUTF(sourceName);
	encoder.writeDeferredReference(sourceNameException);
	encoder.writeDeferredReference(classLoader);
	encoder.writeDeferredReference(classObject);
	encoder.writeBoolean(failedToInitialize);
	encoder.writeDeferredReference(failedToInitializeException);
    }

    /**
     * Reads fields in the same order encode wrote them; any change to one method must be mirrored
     * in the other.
     */
    public void decode(BinaryDecoder decoder) throws IOException {
	super.decode(decoder);
	fields = decoder.readDeferredReferenceArray();
	fieldsException = decoder.readDeferredReference();
	allFields = decoder.readDeferredReferenceArray();
	allFieldsException = decoder.readDeferredReference();
	visibleFields = decoder.readDeferredReferenceArray();
	visibleFieldsException = decoder.readDeferredReference();
	methods = decoder.readDeferredReferenceArray();
	methodsException = decoder.readDeferredReference();
	visibleMethods = decoder.readDeferredReferenceArray();
	visibleMethodsException = decoder.readDeferredReference();
	allMethods = decoder.readDeferredReferenceArray();
	allMethodsException = decoder.readDeferredReference();

	if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
	    allLineLocations = decoder.readDeferredReferenceArray();
	    allLineLocationsException = decoder.readDeferredReference();
	}

	// Because encode writes 0 for a missing array, such a dump decodes to an empty array here
	// rather than null.
	final int fvmLength = decoder.readInt();
	if (fvmLength >= 0) {
	    fieldValueMappings = new FieldValueMapping[fvmLength];
	    for (int i=0; i<fvmLength; i++) {
		final DeferredReference field = decoder.readDeferredReference();
		final DeferredReference value = decoder.readDeferredReference();
		fieldValueMappings[i] = new FieldValueMapping(field, value);
	    }
	} else
	    fieldValueMappings = null;
	fieldValueMappingsException = decoder.readDeferredReference();
	modifiers = decoder.readInt();
	modifiersException = decoder.readDeferredReference();
	isPrepared = decoder.readBoolean();
	isPreparedException = decoder.readDeferredReference();
	isVerified = decoder.readBoolean();
	isVerifiedException = decoder.readDeferredReference();
	isInitialized = decoder.readBoolean();
	isInitializedException = decoder.readDeferredReference();
	isPackagePrivate = decoder.readBoolean();
	isPackagePrivateException = decoder.readDeferredReference();
	nestedTypes = decoder.readDeferredReferenceArray();
	nestedTypesException = decoder.readDeferredReference();
	name = decoder.readUTF();
	nameException = decoder.readDeferredReference();
	sourceName = decoder.readUTF();
	sourceNameException = decoder.readDeferredReference();
	classLoader = decoder.readDeferredReference();
	classObject = decoder.readDeferredReference();
	failedToInitialize = decoder.readBoolean();
	failedToInitializeException = decoder.readDeferredReference();
    }

    public byte getClassIdentifier() {
	return 32;
    }

    /**
     * The key is the unique ID of the class object, so two mirrors of the same class map to the
     * same key. A null mirror, such as the superclass of java.lang.Object, gets the empty key; the
     * registry never stores it.
     */
    public static HashKey hash(final ObjectRegistry registry, final ReferenceType aMirror) {
	return aMirror == null ? HashKey.EMPTY_HASHKEY : new HashKey(aMirror.classObject().uniqueID());
    }

    /**
     * Chooses the most specific dumped class for a mirror so that it is registered under the
     * matching subtype. If the mirror is none of the three tested interfaces, it falls back to
     * DumpedReferenceType with a key from its class object's unique ID.
     */
    public static DeferredReference getSpecificDeferredReference(final ObjectRegistry registry, final ReferenceType value) {
	if (value != null) {
	    Class theClass = DumpedReferenceType.class;
	    // The default key is computed before the subtype tests, so classObject() is queried for
	    // every non-null mirror even when a subtype hash replaces this key.
	    HashKey theHash = new HashKey(value.classObject().uniqueID());
	    int theDepth = ObjectRegistry.DEPTH_SHALLOW;

	    // The first matching test wins. It checks ArrayType, then ClassType, then InterfaceType,
	    // and all three keep the shallow depth.
	    if (value instanceof ArrayType) {
		theClass = DumpedArrayType.class;
		theHash = DumpedArrayType.hash(registry, (ArrayType) value);
	    } else if (value instanceof ClassType) {
		theClass = DumpedClassType.class;
		theHash = DumpedClassType.hash(registry, (ClassType) value);
	    } else if (value instanceof InterfaceType) {
		theClass = DumpedInterfaceType.class;
		theHash = DumpedInterfaceType.hash(registry, (InterfaceType) value);
	    }

	    return registry.lookup(theClass, value, theHash, theDepth);
	} else {
	    // A null mirror yields a null reference and never reaches the registry.
	    return null;
	}
    }

    /**
     * Rethrows a stored AbsentInformationException as the checked exception callers of sourceName
     * expect. Any other stored exception becomes an UnsupportedOperationException carrying its
     * message, and a null or non-exception reference passes silently.
     */
    private void checkException(final DeferredReference per) throws AbsentInformationException {
	if (per != null && per instanceof DeferredExceptionReference) {
	    final Exception e = ((DeferredExceptionReference) per).getException();
	    if (e instanceof AbsentInformationException)
		throw (AbsentInformationException) e;
	    else
		throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
	}
    }

    /**
     * Turns the reference array into a list once, using the inherited resolve helper. Nulling the
     * array afterwards makes the guard fail on later calls, so the cached list is returned without
     * being rebuilt.
     */
    private void resolveFields() {
	if (fields  != null && fieldsException == null) {
	    resolvedFields = new ArrayList(fields.length);
	    resolve(fields, resolvedFields);
	    fields = null;
	}
    }

    /**
     * Same one-time conversion as resolveFields, for the visible-field list.
     */
    private void resolveVisibleFields() {
	if (visibleFields  != null && visibleFieldsException == null) {
	    resolvedVisibleFields = new ArrayList(visibleFields.length);
	    resolve(visibleFields, resolvedVisibleFields);
	    visibleFields = null;
	}
    }

    /**
     * Same one-time conversion, for the list that includes inherited fields.
     */
    private void resolveAllFields() {
	if (allFields  != null && allFieldsException == null) {
	    resolvedAllFields = new ArrayList(allFields.length);
	    resolve(allFields, resolvedAllFields);
	    allFields = null;
	}
    }

    /**
     * Same one-time conversion, for methods declared directly in this type.
     */
    private void resolveMethods() {
	if (methods  != null && methodsException == null) {
	    resolvedMethods = new ArrayList(methods.length);
	    resolve(methods, resolvedMethods);
	    methods = null;
	}
    }

    private void resolveVisibleMethods() {
	if (visibleMethods  != null && visibleMethodsException == null) {
	    resolvedVisibleMethods = new ArrayList(visibleMethods.length);
	    resolve(visibleMethods, resolvedVisibleMethods);
	    visibleMethods = null;
	}
    }

    private void resolveAllMethods() {
	if (allMethods  != null && allMethodsException == null) {
	    resolvedAllMethods = new ArrayList(allMethods.length);
	    resolve(allMethods, resolvedAllMethods);
	    allMethods = null;
	}
    }

    /**
     * Builds a map from each resolved field to its still-deferred value reference, so values are
     * resolved only when getValue asks for them. A pair whose field reference is null is stored
     * under a null key, and a later pair with an equal field replaces an earlier one.
     */
    private void resolveFieldValueMappings() {
	if (fieldValueMappings != null && fieldValueMappingsException == null) {
	    resolvedFieldValueMappings = new HashMap();

	    for (int i=0; i<fieldValueMappings.length; i++) {
		final FieldValueMapping fvm = fieldValueMappings[i];
		resolvedFieldValueMappings.put(fvm.field != null ? fvm.field.getReference() : null, fvm.value);
	    }
	    fieldValueMappings = null;
	}
    }

    /**
     * Same one-time conversion, for captured line locations.
     */
    private void resolveAllLineLocations() {
	if (allLineLocations  != null && allLineLocationsException == null) {
	    resolvedAllLineLocations = new ArrayList(allLineLocations.length);
	    resolve(allLineLocations, resolvedAllLineLocations);
	    allLineLocations = null;
	}
    }

    /**
     * Same one-time conversion, for nested types.
     */
    private void resolveNestedTypes() {
	if (nestedTypes  != null && nestedTypesException == null) {
	    resolvedNestedTypes = new ArrayList(nestedTypes.length);
	    resolve(nestedTypes, resolvedNestedTypes);
	    nestedTypes = null;
	}
    }

    /**
     * Each captured list is held three ways: the encoded reference array, the failure reference
     * set when the JDI query threw, and a transient list built on first access and never encoded.
     */
    private DeferredReference[] fields;
    private DeferredReference fieldsException;
    private transient List resolvedFields;

    private DeferredReference[] allFields;
    private DeferredReference allFieldsException;
    private transient List resolvedAllFields;

    private DeferredReference[] visibleFields;
    private DeferredReference visibleFieldsException;
    private transient List resolvedVisibleFields;

    private DeferredReference[] methods;
    private DeferredReference methodsException;
    private transient List resolvedMethods;

    private DeferredReference[] visibleMethods;
    private DeferredReference visibleMethodsException;
    private transient List resolvedVisibleMethods;

    private DeferredReference[] allMethods;
    private DeferredReference allMethodsException;
    private transient List resolvedAllMethods;

    /**
     * These stay null whenever DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS is off, because neither
     * the constructor nor decode assigns them then.
     */
    private DeferredReference[] allLineLocations = null;
    private DeferredReference allLineLocationsException = null;
    private transient List resolvedAllLineLocations = null;

    /**
     * Holds the static-value pairs until the first getValue call replaces them with the transient
     * map.
     */
    private FieldValueMapping[] fieldValueMappings;
    private DeferredReference fieldValueMappingsException;
    private transient Map resolvedFieldValueMappings;
    private int modifiers;
    private DeferredReference modifiersException;
    private boolean isPrepared;
    private DeferredReference isPreparedException;
    private boolean isVerified;
    private DeferredReference isVerifiedException;
    private boolean isInitialized;
    private DeferredReference isInitializedException;
    private boolean isPackagePrivate;
    private DeferredReference isPackagePrivateException;
    private DeferredReference[] nestedTypes;
    private DeferredReference nestedTypesException;
    private transient List resolvedNestedTypes;
    private String name;
    private DeferredReference nameException;
    private String sourceName;
    private DeferredReference sourceNameException;
    /**
     * Each of these two fields holds either the captured mirror reference or, if capture threw,
     * the exception reference.
     */
    private DeferredReference classLoader;
    private DeferredReference classObject;
    private boolean failedToInitialize;
    private DeferredReference failedToInitializeException;

    public int compareTo(final ReferenceType o) {
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    /**
     * Every simple accessor below passes the matching failure reference to checkRuntimeException
     * before returning the stored value.
     */
    public boolean isPackagePrivate() {
	checkRuntimeException(isPackagePrivateException);
	return isPackagePrivate;
    }

    public boolean isPrivate() {
	checkRuntimeException(modifiersException);
	// JDI modifier bits are the JVM access flags that java.lang.reflect.Modifier tests, so for
	// modifiers 0x0011 isPublic and isFinal are true and isPrivate is false.
	return Modifier.isPrivate(modifiers);
    }

    public boolean isProtected() {
	checkRuntimeException(modifiersException);
	return Modifier.isProtected(modifiers);
    }

    public boolean isPublic() {
	checkRuntimeException(modifiersException);
	return Modifier.isPublic(modifiers);
    }

    public int modifiers() {
	checkRuntimeException(modifiersException);
	return modifiers;
    }

    public String name() {
	checkRuntimeException(nameException);
	return name;
    }

    public ClassLoaderReference classLoader() {
	// The field itself is checked because a failed capture stored the exception in place of the
	// loader.
	checkRuntimeException(classLoader);
	return classLoader != null ? (ClassLoaderReference) classLoader.getReference() : null;
    }

    public String sourceName() throws  AbsentInformationException {
	// Uses checkException rather than checkRuntimeException so that a missing source name surfaces
	// as the declared AbsentInformationException.
	checkException(sourceNameException);
	return sourceName;
    }

    /**
     * Strata, source paths and per-stratum lines are not captured by the constructor, so these
     * queries have nothing to answer from.
     */
    public String defaultStratum() {
	throw new UnsupportedOperationException("Not appropriate for this context");
    }

    public List sourceNames(final String stratum) throws  AbsentInformationException {
	throw new UnsupportedOperationException("Not appropriate for this context");
    }

    public List sourcePaths(final String stratum) throws  AbsentInformationException {
	throw new UnsupportedOperationException("Not appropriate for this context");
    }

    public String sourceDebugExtension() throws  AbsentInformationException {
	throw new UnsupportedOperationException("Not appropriate for this context");
    }

    public List locationsOfLine(final String stratum, final  String sourceName, final int lineNumber) throws  AbsentInformationException {
	throw new UnsupportedOperationException("Not appropriate for this context");
    }

    public List allLineLocations(final String stratum, final String sourceName) throws  AbsentInformationException {
	throw new UnsupportedOperationException("Not appropriate for this context");
    }

    public List availableStrata() {
	throw new UnsupportedOperationException("Not appropriate for this context");
    }

    /**
     * Signatures, instances, class-file versions and the constant pool are likewise never
     * captured.
     */
    public String genericSignature() {
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    public List instances(final long maxInstances) {
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    public int majorVersion() {
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    public int minorVersion() {
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    public int constantPoolCount() {
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    public byte[] constantPool() {
	throw new UnsupportedOperationException("Operation not supported in this context");
    }

    public boolean isStatic() {
	checkRuntimeException(modifiersException);
	return Modifier.isStatic(modifiers);
    }

    public boolean isAbstract() {
	checkRuntimeException(modifiersException);
	return Modifier.isAbstract(modifiers);
    }

    public boolean isFinal() {
	checkRuntimeException(modifiersException);
	return Modifier.isFinal(modifiers);
    }

    public boolean isPrepared() {
	checkRuntimeException(isPreparedException);
	return isPrepared;
    }

    public boolean isVerified() {
	checkRuntimeException(isVerifiedException);
	return isVerified;
    }

    public boolean isInitialized() {
	checkRuntimeException(isInitializedException);
	return isInitialized;
    }

    public boolean failedToInitialize() {
	checkRuntimeException(failedToInitializeException);
	return failedToInitialize;
    }

    /**
     * Checks the stored failure first, then resolves on first call; later calls return the same
     * list.
     */
    public List fields() {
	checkRuntimeException(fieldsException);
	resolveFields();
	return resolvedFields;
    }

    public List visibleFields() {
	checkRuntimeException(visibleFieldsException);
	resolveVisibleFields();
	return resolvedVisibleFields;
    }

    public List allFields() {
	checkRuntimeException(allFieldsException);
	resolveAllFields();
	return resolvedAllFields;
    }

    /**
     * Searches the visible fields, which include inherited ones, and returns the first with an
     * equal name, or null if none matches. fieldName must not be null, since equals is called on
     * it.
     */
    public Field fieldByName(final String fieldName) {
	final List vFields = visibleFields();
	final Iterator iterator = vFields.iterator();
	Field theField = null;

	// The null test on theField ends the loop at the first match.
	while (iterator.hasNext() && theField == null) {
	    Field candidate = (Field) iterator.next();

	    if (fieldName.equals(candidate.name()))
		theField = candidate;
	}

	return theField;
    }

    public List methods() {
	checkRuntimeException(methodsException);
	resolveMethods();
	return resolvedMethods;
    }

    public List visibleMethods() {
	checkRuntimeException(visibleMethodsException);
	resolveVisibleMethods();
	return resolvedVisibleMethods;
    }

    public List allMethods() {
	checkRuntimeException(allMethodsException);
	resolveAllMethods();
	return resolvedAllMethods;
    }

    /**
     * Collects every visible method with the given name, so overloads all appear. The result is a
     * new list each call and may be empty.
     */
    public List methodsByName(final String name) {
	final List vMethods = visibleMethods();
	final Iterator iterator = vMethods.iterator();
	final List theMethods = new ArrayList();

	while (iterator.hasNext()) {
	    final Method candidate = (Method) iterator.next();

	    if (name.equals(candidate.name()))
		theMethods.add(candidate);
	}

	return theMethods;
    }

    /**
     * Both name and JNI-style signature must match, so this narrows the result to a single
     * overload where one exists.
     */
    public List methodsByName(final String name, final String signature) {
	final List vMethods = visibleMethods();
	final Iterator iterator = vMethods.iterator();
	final List theMethods = new ArrayList();

	while (iterator.hasNext()) {
	    final Method candidate = (Method) iterator.next();

	    if (name.equals(candidate.name()) && signature.equals(candidate.signature()))
		theMethods.add(candidate);
	}

	return theMethods;
    }

    /**
     * Nested types come back as the subtype objects chosen when they were captured.
     */
    public List nestedTypes() {
	checkRuntimeException(nestedTypesException);
	resolveNestedTypes();
	return resolvedNestedTypes;
    }

    /**
     * A failed capture of the static values, or one for this value, is raised by
     * checkRuntimeException. A field that was never captured raises IllegalArgumentException. A
     * null value reference returns null.
     */
    public Value getValue(final Field field) {
	checkRuntimeException(fieldValueMappingsException);
	resolveFieldValueMappings();
	// containsKey separates a field that was never captured, which throws, from one captured with
	// a null value reference, which returns null below.
	if (!resolvedFieldValueMappings.containsKey(field)) {
	    throw new IllegalArgumentException("Unable to find specified field.");
	}
	DeferredReference value = (DeferredReference) resolvedFieldValueMappings.get(field);

	if (value != null) {
	    // A value whose own read failed holds an exception reference, which this check is given
	    // before any cast to Value.
	    checkRuntimeException(value);
	    return  (Value) value.getReference();
	}

	return (Value) value;
    }

    /**
     * Calls getValue for each field in order, so the first uncaptured field aborts the whole call
     * with IllegalArgumentException. Equal fields collapse into one map key.
     */
    public Map getValues(final List fields) {
	final Map theMap = new HashMap();
	Iterator iterator = fields.iterator();

	while (iterator.hasNext()) {
	    Field theField = (Field) iterator.next();

	    theMap.put(theField, getValue(theField));
	}

	return theMap;
    }

    public ClassObjectReference classObject() {
	// As with the class loader, this field holds either the class object reference or the failure
	// reference.
	checkRuntimeException(classObject);
	return classObject != null ? (ClassObjectReference) classObject.getReference() : null;
    }

    /**
     * When line locations were not captured, this returns the shared immutable empty list without
     * checking any failure reference.
     */
    public List allLineLocations() throws  AbsentInformationException {
	if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
	    checkException(allLineLocationsException);
	    resolveAllLineLocations();
	    return resolvedAllLineLocations;
	} else
	    return Collections.EMPTY_LIST;
    }

    public List locationsOfLine(final int lineNumber) throws  AbsentInformationException {
	if (DumpedMirror.INCLUDE_LINE_LOCATION_OBJECTS) {
	    final List locations = allLineLocations();
	    final List theLocations = new ArrayList();
	    final Iterator iterator = locations.iterator();

	    while (iterator.hasNext()) {
		final Location theLocation = (Location) iterator.next();

		if (theLocation.lineNumber() == lineNumber)
		    theLocations.add(theLocation);
	    }

	    return theLocations;
	} else
	    return Collections.EMPTY_LIST;
    }

    // A field paired with the reference to its static value
    class FieldValueMapping  {
	/**
	 * Either reference may be null, and value may hold an exception reference when reading that
	 * static value failed.
	 */
	DeferredReference field;
	DeferredReference value;

	FieldValueMapping(final DeferredReference field, final DeferredReference value) {
	    this.field = field;
	    this.value = value;
	}
    }

}
