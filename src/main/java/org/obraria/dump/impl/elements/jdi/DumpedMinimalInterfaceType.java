/*
 * Stands in for an interface type that was captured with only its name, so a reader can still ask
 * for that name after the live virtual machine is gone. The capture constructor reads the name
 * from the mirror held by the PendingDumpTask, and if that read fails it keeps the registry's
 * reference to the exception instead. encode and decode write and read the same two values in the
 * same order, and name() checks the recorded failure before it returns. Every other query returns
 * a fixed empty, false, zero or null answer, and sourceName always throws.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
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

public class DumpedMinimalInterfaceType extends DumpedInterfaceType {
	public static final int COMPLEXITY = 0;

	private String name;

	/**
	 * Registry reference to the exception that name() threw during capture; it stays null when the
	 * name was read without error.
	 */
	private DeferredReference nameException;

	public DumpedMinimalInterfaceType() {
	}

	public DumpedMinimalInterfaceType(PendingDumpTask task,
			final ObjectRegistry registry) {
		// The task's mirror must be an InterfaceType, or this cast throws ClassCastException.
		InterfaceType it = (InterfaceType) task.getJDIObject();

		// Extract the name, keeping any failure in nameException.
		try {
			name = it.name();
		} catch (Exception t) {
			// Only name is captured, so a failure here leaves name null and keeps only the
			// registry's reference to the exception.
			nameException = registry.lookup(t);
		}
	}

	@Override
	public IntList getForwardReferences() {
		IntList fRef = super.getForwardReferences();
		// Adds the reference to the recorded name failure to the superclass list of forward
		// references.
		fRef.add(nameException);

		return fRef;
	}

	/**
	 * The field order here must match decode exactly: the UTF name first, then the failure
	 * reference.
	 */
	public void encode(BinaryEncoder encoder) throws IOException {
		encoder.writeUTF(name);
		encoder.writeDeferredReference(nameException);
	}

	public void decode(BinaryDecoder decoder) throws IOException {
		name = decoder.readUTF();
		nameException = decoder.readDeferredReference();
	}

	public byte getClassIdentifier() {
		// Type tag for this record in the binary stream; it must differ from the tags of the other
		// dumped element classes.
		return 47;
	}

	public boolean isProtected() {
		return false;
	}

	public boolean isPublic() {
		return false;
	}

	public boolean isPackagePrivate() {
		return false;
	}

	public boolean isPrivate() {
		return false;
	}

	public ClassLoaderReference classLoader() {
		return null;
	}

	public String sourceName() throws AbsentInformationException {
		// Source names are never captured, so this always throws, as if the target had no such
		// information.
		throw new AbsentInformationException("No information");
	}

	public int modifiers() {
		return 0;
	}

	@Override
	public String name() {
		// Passes the recorded failure to checkRuntimeException before it returns the cached name,
		// which is null whenever capture failed.
		checkRuntimeException(nameException);
		return name;
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPrepared() {
		return false;
	}

	public boolean isStatic() {
		return false;
	}

	public boolean isAbstract() {
		return false;
	}

	public boolean failedToInitialize() {
		return false;
	}

	public List fields() {
		return Collections.EMPTY_LIST;
	}

	public boolean isVerified() {
		return false;
	}

	public boolean isInitialized() {
		return false;
	}

	public Field fieldByName(String name) {
		return null;
	}

	public List methods() {
		return Collections.EMPTY_LIST;
	}

	public List visibleFields() {
		return Collections.EMPTY_LIST;
	}

	public List allFields() {
		return Collections.EMPTY_LIST;
	}

	public List methodsByName(String name) {
		return Collections.EMPTY_LIST;
	}

	public List visibleMethods() {
		return Collections.EMPTY_LIST;
	}

	public List allMethods() {
		return Collections.EMPTY_LIST;
	}

	public Map getValues(List fields) {
		return Collections.EMPTY_MAP;
	}

	public List nestedTypes() {
		return Collections.EMPTY_LIST;
	}

	public Value getValue(Field field) {
		return null;
	}

	/**
	 * Compares by identity only, so two separate decodes of the same interface are not equal.
	 */
	public boolean equals(Object obj) {
		return obj == this;
	}

	public ClassObjectReference classObject() {
		return null;
	}

	public List allLineLocations() throws AbsentInformationException {
		return Collections.EMPTY_LIST;
	}

	public List locationsOfLine(int lineNumber)
			throws AbsentInformationException {
		return Collections.EMPTY_LIST;
	}

	@Override
	public List superinterfaces() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public List implementors() {
		return Collections.EMPTY_LIST;
	}

	@Override
	public List subinterfaces() {
		return Collections.EMPTY_LIST;
	}

}
