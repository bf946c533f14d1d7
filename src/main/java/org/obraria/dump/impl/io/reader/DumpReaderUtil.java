/*
 * Resolves a single identifier byte, taken from a dump stream, to the element class that the
 * reader should use for the data that follows. The whole job is one static switch with no fields,
 * so the class holds no state and each call depends only on its argument. Valid identifiers run
 * from 0 to 55 with gaps. Any byte outside the listed cases is rejected with an unchecked
 * exception rather than mapped to a fallback class.
 */
package org.obraria.dump.impl.io.reader;

import org.obraria.dump.impl.elements.jdi.DumpedArrayReference;
import org.obraria.dump.impl.elements.jdi.DumpedArrayType;
import org.obraria.dump.impl.elements.jdi.DumpedBooleanType;
import org.obraria.dump.impl.elements.jdi.DumpedBooleanValue;
import org.obraria.dump.impl.elements.jdi.DumpedByteType;
import org.obraria.dump.impl.elements.jdi.DumpedByteValue;
import org.obraria.dump.impl.elements.jdi.DumpedCharType;
import org.obraria.dump.impl.elements.jdi.DumpedCharValue;
import org.obraria.dump.impl.elements.jdi.DumpedClassLoaderReference;
import org.obraria.dump.impl.elements.jdi.DumpedClassObjectReference;
import org.obraria.dump.impl.elements.jdi.DumpedClassType;
import org.obraria.dump.impl.elements.jdi.DumpedDoubleType;
import org.obraria.dump.impl.elements.jdi.DumpedDoubleValue;
import org.obraria.dump.impl.elements.jdi.DumpedException;
import org.obraria.dump.impl.elements.jdi.DumpedField;
import org.obraria.dump.impl.elements.jdi.DumpedFloatType;
import org.obraria.dump.impl.elements.jdi.DumpedFloatValue;
import org.obraria.dump.impl.elements.jdi.DumpedIntegerType;
import org.obraria.dump.impl.elements.jdi.DumpedIntegerValue;
import org.obraria.dump.impl.elements.jdi.DumpedInterfaceType;
import org.obraria.dump.impl.elements.jdi.DumpedLocalVariable;
import org.obraria.dump.impl.elements.jdi.DumpedLocation;
import org.obraria.dump.impl.elements.jdi.DumpedLongType;
import org.obraria.dump.impl.elements.jdi.DumpedLongValue;
import org.obraria.dump.impl.elements.jdi.DumpedMethod;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalArrayType;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalClassType;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalInterfaceType;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalObjectReference;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalStackFrame;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalStringReference;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalThreadReference;
import org.obraria.dump.impl.elements.jdi.DumpedMirror;
import org.obraria.dump.impl.elements.jdi.DumpedObjectReference;
import org.obraria.dump.impl.elements.jdi.DumpedPathSearchingVirtualMachine;
import org.obraria.dump.impl.elements.jdi.DumpedPrimitiveType;
import org.obraria.dump.impl.elements.jdi.DumpedPrimitiveValue;
import org.obraria.dump.impl.elements.jdi.DumpedReferenceType;
import org.obraria.dump.impl.elements.jdi.DumpedShortType;
import org.obraria.dump.impl.elements.jdi.DumpedShortValue;
import org.obraria.dump.impl.elements.jdi.DumpedStackFrame;
import org.obraria.dump.impl.elements.jdi.DumpedStringReference;
import org.obraria.dump.impl.elements.jdi.DumpedThreadGroupReference;
import org.obraria.dump.impl.elements.jdi.DumpedThreadReference;
import org.obraria.dump.impl.elements.jdi.DumpedType;
import org.obraria.dump.impl.elements.jdi.DumpedTypeComponent;
import org.obraria.dump.impl.elements.jdi.DumpedValue;
import org.obraria.dump.impl.elements.jdi.DumpedVirtualMachine;
import org.obraria.dump.impl.elements.jdi.DumpedVoidType;
import org.obraria.dump.impl.elements.jdi.DumpedVoidValue;
import org.obraria.dump.impl.elements.meta.DumpedMeta;

/**
 * Maps the one-byte class identifiers read from a dump stream to the element classes they stand
 * for.
 */
public class DumpReaderUtil {
	
	/**
	 * Returns the class object itself, not an instance, so creating and filling the element is
	 * left to the caller. The same byte always yields the same class. For example, 11 yields
	 * DumpedClassType and 46 yields DumpedMinimalClassType.
	 */
	public static Class getClassOfDumppedObject(byte classIdentifier) {

		// The byte is widened to int for the switch, so its range is -128 to 127. Every negative
		// value, such as -1, matches no case and reaches the default branch.
		switch (classIdentifier) {

		case 0:
			// Only this identifier resolves to the meta package. Every other case resolves to the
			// jdi element package.
			return DumpedMeta.class;

		case 1:
			return DumpedArrayReference.class;

		case 2:
			return DumpedArrayType.class;

		case 3:
			return DumpedBooleanType.class;

		case 4:
			return DumpedBooleanValue.class;

		case 5:
			return DumpedByteType.class;

		case 6:
		    return DumpedByteValue.class;

		case 7:
			return DumpedCharType.class;

		case 8:
  		    return DumpedCharValue.class;

		case 9:
		    return DumpedClassLoaderReference.class;

		case 10:
		    return DumpedClassObjectReference.class;

		case 11:
		    return DumpedClassType.class;

		case 12:
		    return DumpedDoubleType.class;

		case 13:
		    return DumpedDoubleValue.class;

		case 14:
		    return DumpedField.class;

		case 15:
		    return DumpedFloatType.class;

		case 16:
		    return DumpedFloatValue.class;

		case 17:
		    return DumpedIntegerType.class;

		case 18:
		    return DumpedIntegerValue.class;

		case 19:
		    return DumpedInterfaceType.class;

		case 20:
		    return DumpedLocalVariable.class;

		case 21:
		    return DumpedLocation.class;

		case 22:
		    return DumpedLongType.class;

		case 23:
		    return DumpedLongValue.class;

		case 24:
		    return DumpedMethod.class;

		case 25:
		    return DumpedMirror.class;

		// Identifier 26 has no case of its own. Passing 26 skips from DumpedMirror at 25 to the
		// default branch and throws.
		case 27:
		    return DumpedObjectReference.class;

		case 28:
		    return DumpedPathSearchingVirtualMachine.class;

		case 29:
		    return DumpedPrimitiveType.class;

		case 30:
		    return DumpedPrimitiveValue.class;

		// Identifier 31 is likewise unlisted, so the numbering jumps from DumpedPrimitiveValue at
		// 30 to DumpedReferenceType at 32.
		case 32:
		    return DumpedReferenceType.class;

		case 33:
		    return DumpedShortType.class;

		case 34:
		    return DumpedShortValue.class;

		// Identifier 35 also falls through to the default branch; numbering resumes here at 36
		// with DumpedStackFrame.
		case 36:
		    return DumpedStackFrame.class;

		case 37:
		    return DumpedStringReference.class;

		case 38:
		    return DumpedThreadGroupReference.class;

		case 39:
		    return DumpedThreadReference.class;

		case 40:
		    return DumpedType.class;

		case 41:
		    return DumpedTypeComponent.class;

		case 42:
		    return DumpedValue.class;

		case 43:
		    return DumpedVirtualMachine.class;

		case 44:
		    return DumpedVoidType.class;

		case 45:
		    return DumpedVoidValue.class;

		case 46:
		    // Identifiers 46 to 51 and 55 map to the minimal variants. These have their own
		    // numbers, separate from their full counterparts. For example, DumpedStringReference
		    // is 37 while DumpedMinimalStringReference is 49, so the byte alone decides which
		    // variant is read.
		    return DumpedMinimalClassType.class;

		case 47:
		    return DumpedMinimalInterfaceType.class;

		case 48:
		    return DumpedMinimalArrayType.class;

		case 49:
		    return DumpedMinimalStringReference.class;

		case 50:
		    return DumpedMinimalThreadReference.class;

		case 51:
		    return DumpedMinimalStackFrame.class;

		case 52:
		    return DumpedException.class;
		    
		// Identifiers 53 and 54 are not listed, so after DumpedException at 52 the only higher
		// valid value is 55.
		case 55:
            return DumpedMinimalObjectReference.class;
		    
		// This branch catches any unlisted value, including the gaps and all negative bytes. The
		// message carries the signed decimal value, for example "Unknown class identifier 26".
		// Because RuntimeException is unchecked, callers do not have to declare it, and an
		// unexpected byte stops the read unless a caller catches it.
		default:
			throw new RuntimeException("Unknown class identifier " + classIdentifier);
		}

	}
}
