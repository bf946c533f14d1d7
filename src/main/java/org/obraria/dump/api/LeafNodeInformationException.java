package org.obraria.dump.api;

/**
 * An exception thrown while attempting to recover the leaf node of
 * a complex data structure.
 */
public class LeafNodeInformationException extends RuntimeException {

	/**
	 * The default constructor.
	 */
	public LeafNodeInformationException() {
		// Unchecked, so methods may throw it without declaring it; this form carries no message.
		super();
	}

	/**
	 * Constructor allowing a message string to be specified.
	 *
	 * @param msg The message string to be stored.
	 */
	public LeafNodeInformationException(String msg) {
		super(msg);
	}

}
