/*
 * Holds one connector argument's name, label, description, value and required flag as plain
 * fields. Package-level setters configure it, and public getters serve the JDI Argument interface.
 * Subclasses decide which values are valid.
 */
package org.obraria.dump.impl.elements.jdi.connect;

import com.sun.jdi.connect.Connector;

/**
 * Default implementation of the {@link Connector.Argument
 * Argument} interface.  Used internally to construct and
 * configure {@link Connector} arguments.
 */
abstract class MutableArgument
	implements Connector.Argument, Cloneable {
		
	String name;
	String label;
	String description;
	String value;
	boolean required;

	MutableArgument(
	    String name,
	    String label,
	    String description,
	    String value,
	    boolean isRequired) {
	    	
		this.name = name;
		this.label = label;
		this.description = description;
		this.value = value;
		this.required = isRequired;    
  }

	void setName(String name) {
		this.name = name;
	}

	public String name() {
		return this.name;
	}

	void setLabel(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}

	void setDescription(String description) {
		this.description = description;
	}

	public String description() {
		return description;
	}

	/**
	 * A null value is rejected with a NullPointerException, so value() never turns null through
	 * this setter.
	 */
	public void setValue(String value) {
		if (value != null) {
			this.value = value;
		}
		else {
			throw new NullPointerException(
			    "New argument value cannot be null");
		}
	}

	public String value() {
		return value;
	}

	public abstract boolean isValid(String value);

	void setRequired(boolean isRequired) {
		this.required = isRequired;    
	}

	/**
	 * Reports the flag given to the constructor or setRequired. The argument itself never checks
	 * it; callers must enforce it.
	 */
	public boolean mustSpecify() {
		return required;
	}

	/**
	 * Makes a shallow field copy. The fields are strings and a boolean, so calling setValue on a
	 * clone changes only the clone's value.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Object.clone() is supported
			return null;
		}
	}
}
