package org.obraria.dump.impl.io.reader;

/**
 * Maps the one-byte class identifiers read from a dump stream to the element classes they stand
 * for. Each class is looked up by name on first use and then kept in a static field.
 */
public class DumpReaderUtil {
	
	/**
	 * A null field means that class has not been looked up yet. Once set, a field is never reset.
	 * Nothing synchronizes these fields, so two threads on their first call may both run
	 * classForName and both write the same field.
	 */
	static Class dumpedExceptionClass;
	static Class dumpedArrayReferenceClass;
	static Class dumpedArrayTypeClass;
	static Class dumpedBooleanTypeClass;
	static Class dumpedBooleanValueClass;
	static Class dumpedByteTypeClass;
	static Class dumpedByteValueClass;
	static Class dumpedCharTypeClass;
	static Class dumpedCharValueClass;
	static Class dumpedClassLoaderReferenceClass;
	static Class dumpedClassObjectReferenceClass;
	static Class dumpedDoubleTypeClass;
	static Class dumpedDoubleValueClass;
	static Class dumpedClassTypeClass;
	static Class dumpedFieldClass;
	static Class dumpedFloatTypeClass;
	static Class dumpedFloatValueClass;
	static Class dumpedIntegerTypeClass;
	static Class dumpedIntegerValueClass;
	static Class dumpedInterfaceTypeClass;
	static Class dumpedLocalVariableClass;
	static Class dumpedLocationClass;
	static Class dumpedLongTypeClass;
	static Class dumpedLongValueClass;
	static Class dumpedMethodClass;
	static Class dumpedMirrorClass;
	static Class dumpedObjectReferenceClass;
	static Class dumpedPathSearchingVirtualMachineClass;
	static Class dumpedPrimitiveTypeClass;
	static Class dumpedPrimitiveValueClass;
	static Class dumpedReferenceTypeClass;
	static Class dumpedShortTypeClass;
	static Class dumpedShortValueClass;
	static Class dumpedMetaClass;
	static Class dumpedStackFrameClass;
	static Class dumpedMinimalStackFrameClass;
	static Class dumpedStringReferenceClass;
	static Class dumpedMinimalStringReferenceClass;
	static Class dumpedThreadGroupReferenceClass;
	static Class dumpedThreadReferenceClass;
	static Class dumpedMinimalThreadReferenceClass;
	static Class dumpedTypeClass;
	static Class dumpedTypeComponentClass;
	static Class dumpedValueClass;
	static Class dumpedVirtualMachineClass;
	static Class dumpedVoidTypeClass;
	static Class dumpedVoidValueClass;
	static Class dumpedMinimalClassTypeClass;
	static Class dumpedMinimalInterfaceTypeClass;
	static Class dumpedMinimalArrayTypeClass;
	static Class dumpedMinimalObjectReferenceClass;

	/**
	 * The identifier must match the number written for that class when the dump was produced.
	 * Renumbering a case changes which class is returned for bytes already in a stream. Because
	 * the parameter is a signed byte, stored values of 128 to 255 arrive negative and reach the
	 * default case.
	 */
	public static Class getClassOfDumppedObject(byte classIdentifier) {

		// The numbering has gaps: 26, 31, 35, 53 and 54 have no case. They fail like any other
		// unknown value rather than mapping to a neighbouring class.
		switch (classIdentifier) {

		case 0:
			// Only this identifier resolves to the meta package. Every other case resolves to the
			// jdi element package. Class names are plain strings, so renaming or moving an element
			// class compiles cleanly but fails here the first time its identifier is read.
			return dumpedMetaClass == null ? (dumpedMetaClass = classForName("org.obraria.dump.impl.elements.meta.DumpedMeta"))
					: dumpedMetaClass;

		case 1:
			return dumpedArrayReferenceClass == null ? (dumpedArrayReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedArrayReference")) : dumpedArrayReferenceClass;

		case 2:
			return dumpedArrayTypeClass == null ? (dumpedArrayTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedArrayType")) : dumpedArrayTypeClass;

		case 3:
			return dumpedBooleanTypeClass == null ? (dumpedBooleanTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedBooleanType")) : dumpedBooleanTypeClass;

		case 4:
			return dumpedBooleanValueClass == null ? (dumpedBooleanValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedBooleanValue")) : dumpedBooleanValueClass;

		case 5:
			return dumpedByteTypeClass == null ? (dumpedByteTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedByteType")) : dumpedByteTypeClass;

		case 6:
		    return dumpedByteValueClass == null ? (dumpedByteValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedByteValue")) : dumpedByteValueClass;

		case 7:
			return dumpedCharTypeClass == null ? (dumpedCharTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedCharType")) : dumpedCharTypeClass;

		case 8:
  		    return dumpedCharValueClass == null ? (dumpedCharValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedCharValue")) : dumpedCharValueClass;

		case 9:
		    return dumpedClassLoaderReferenceClass == null ? (dumpedClassLoaderReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedClassLoaderReference")) : dumpedClassLoaderReferenceClass;

		case 10:
		    return dumpedClassObjectReferenceClass == null ? (dumpedClassObjectReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedClassObjectReference")) : dumpedClassObjectReferenceClass;

		case 11:
		    return dumpedClassTypeClass == null ? (dumpedClassTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedClassType")) : dumpedClassTypeClass;

		case 12:
		    return dumpedDoubleTypeClass == null ? (dumpedDoubleTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedDoubleType")) : dumpedDoubleTypeClass;

		case 13:
		    return dumpedDoubleValueClass == null ? (dumpedDoubleValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedDoubleValue")) : dumpedDoubleValueClass;

		case 14:
		    return dumpedFieldClass == null ? (dumpedFieldClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedField")) : dumpedFieldClass;

		case 15:
		    return dumpedFloatTypeClass == null ? (dumpedFloatTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedFloatType")) : dumpedFloatTypeClass;

		case 16:
		    return dumpedFloatValueClass == null ? (dumpedFloatValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedFloatValue")) : dumpedFloatValueClass;

		case 17:
		    return dumpedIntegerTypeClass == null ? (dumpedIntegerTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedIntegerType")) : dumpedIntegerTypeClass;

		case 18:
		    return dumpedIntegerValueClass == null ? (dumpedIntegerValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedIntegerValue")) : dumpedIntegerValueClass;

		case 19:
		    return dumpedInterfaceTypeClass == null ? (dumpedInterfaceTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedInterfaceType")) : dumpedInterfaceTypeClass;

		case 20:
		    return dumpedLocalVariableClass == null ? (dumpedLocalVariableClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedLocalVariable")) : dumpedLocalVariableClass;

		case 21:
		    return dumpedLocationClass == null ? (dumpedLocationClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedLocation")) : dumpedLocationClass;

		case 22:
		    return dumpedLongTypeClass == null ? (dumpedLongTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedLongType")) : dumpedLongTypeClass;

		case 23:
		    return dumpedLongValueClass == null ? (dumpedLongValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedLongValue")) : dumpedLongValueClass;

		case 24:
		    return dumpedMethodClass == null ? (dumpedMethodClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMethod")) : dumpedMethodClass;

		case 25:
		    return dumpedMirrorClass == null ? (dumpedMirrorClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMirror")) : dumpedMirrorClass;

		// 26 is skipped, so 25 is followed directly by 27.
		case 27:
		    return dumpedObjectReferenceClass == null ? (dumpedObjectReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedObjectReference")) : dumpedObjectReferenceClass;

		case 28:
		    return dumpedPathSearchingVirtualMachineClass == null ? (dumpedPathSearchingVirtualMachineClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedPathSearchingVirtualMachine")) : dumpedPathSearchingVirtualMachineClass;

		case 29:
		    return dumpedPrimitiveTypeClass == null ? (dumpedPrimitiveTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedPrimitiveType")) : dumpedPrimitiveTypeClass;

		case 30:
		    return dumpedPrimitiveValueClass == null ? (dumpedPrimitiveValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedPrimitiveValue")) : dumpedPrimitiveValueClass;

		case 32:
		    return dumpedReferenceTypeClass == null ? (dumpedReferenceTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedReferenceType")) : dumpedReferenceTypeClass;

		case 33:
		    return dumpedShortTypeClass == null ? (dumpedShortTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedShortType")) : dumpedShortTypeClass;

		case 34:
		    return dumpedShortValueClass == null ? (dumpedShortValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedShortValue")) : dumpedShortValueClass;

		case 36:
		    return dumpedStackFrameClass == null ? (dumpedStackFrameClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedStackFrame")) : dumpedStackFrameClass;

		case 37:
		    return dumpedStringReferenceClass == null ? (dumpedStringReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedStringReference")) : dumpedStringReferenceClass;

		case 38:
		    return dumpedThreadGroupReferenceClass == null ? (dumpedThreadGroupReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedThreadGroupReference")) : dumpedThreadGroupReferenceClass;

		case 39:
		    return dumpedThreadReferenceClass == null ? (dumpedThreadReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedThreadReference")) : dumpedThreadReferenceClass;

		case 40:
		    return dumpedTypeClass == null ? (dumpedTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedType")) : dumpedTypeClass;

		case 41:
		    return dumpedTypeComponentClass == null ? (dumpedTypeComponentClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedTypeComponent")) : dumpedTypeComponentClass;

		case 42:
		    return dumpedValueClass == null ? (dumpedValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedValue")) : dumpedValueClass;

		case 43:
		    return dumpedVirtualMachineClass == null ? (dumpedVirtualMachineClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedVirtualMachine")) : dumpedVirtualMachineClass;

		case 44:
		    return dumpedVoidTypeClass == null ? (dumpedVoidTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedVoidType")) : dumpedVoidTypeClass;

		case 45:
		    return dumpedVoidValueClass == null ? (dumpedVoidValueClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedVoidValue")) : dumpedVoidValueClass;

		case 46:
		    return dumpedMinimalClassTypeClass == null ? (dumpedMinimalClassTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMinimalClassType")) : dumpedMinimalClassTypeClass;

		case 47:
		    return dumpedMinimalInterfaceTypeClass == null ? (dumpedMinimalInterfaceTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMinimalInterfaceType")) : dumpedMinimalInterfaceTypeClass;

		case 48:
		    return dumpedMinimalArrayTypeClass == null ? (dumpedMinimalArrayTypeClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMinimalArrayType")) : dumpedMinimalArrayTypeClass;

		case 49:
		    return dumpedMinimalStringReferenceClass == null ? (dumpedMinimalStringReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMinimalStringReference")) : dumpedMinimalStringReferenceClass;

		case 50:
		    return dumpedMinimalThreadReferenceClass == null ? (dumpedMinimalThreadReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMinimalThreadReference")) : dumpedMinimalThreadReferenceClass;

		case 51:
		    return dumpedMinimalStackFrameClass == null ? (dumpedMinimalStackFrameClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMinimalStackFrame")) : dumpedMinimalStackFrameClass;

		case 52:
		    return dumpedExceptionClass == null ? (dumpedExceptionClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedException")) : dumpedExceptionClass;
		    
		// After 52 the next mapped value is 55. Values 53 and 54 reach the default case.
		case 55:
            return dumpedMinimalObjectReferenceClass == null ? (dumpedMinimalObjectReferenceClass = classForName("org.obraria.dump.impl.elements.jdi.DumpedMinimalObjectReference")) : dumpedMinimalObjectReferenceClass;
		    
		// An unmapped identifier stops reading with an unchecked exception. It never returns null,
		// so callers can use the result without a null check.
		default:
			throw new RuntimeException("Unknown class identifier " + classIdentifier);
		}

	}

	/**
	 * Class.forName(String) uses the caller's class loader and initializes the class on first
	 * load. Any static initializer of an element class therefore runs when its identifier is first
	 * read, not when this class loads.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is rethrown as an Error so the lookup method
			// needs no throws clause. The message carries the missing class name, but the original
			// exception is not attached as the cause.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
