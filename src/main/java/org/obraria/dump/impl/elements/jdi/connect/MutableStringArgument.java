package org.obraria.dump.impl.elements.jdi.connect;

import com.sun.jdi.connect.Connector;

/**
 * Default implementation of the {@link Connector.StringArgument
 * StringArgument} interface.  Used internally to construct and
 * configure {@link Connector} arguments.
 */
class MutableStringArgument
    extends MutableArgument
    implements Connector.StringArgument {

	MutableStringArgument(
	    String name,
	    String label,
	    String description,
	    String value,
	    boolean isRequired) {

		super(name, label, description, value, isRequired);
	}

	public boolean isValid(String value) {
		return true;    
	}
}
