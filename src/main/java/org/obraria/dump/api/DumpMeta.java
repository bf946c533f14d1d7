package org.obraria.dump.api;

import java.util.Date;
import java.util.Map;

/**
 * An interface describing a variety of meta information about a heap
 * dump.
 *
 */
public interface DumpMeta {

	/**
	 * Generic dump related identifier -- identifies a dump as being
	 * dumped by the Framework.
	 */
	public static final int META_IDENTIFIER = 0;

	/**
	 * Prefix string for meta information key indexes.
	 */
	public static final String META_KEY_USER_PREFIX = "meta.user.";

	/**
	 * Dump meta key -- the dumped classes.
	 */
	public static final String META_KEY_DUMPED_CLASSES = "meta.dumper.dumpedClasses";

	/**
	 * Dump meta key -- user supplied description String.
	 */
	public static final String META_KEY_DESCRIPTION = "meta.dumper.description";

	/**
	 * Dump meta key -- total object count in this dump.
	 */
	public static final String META_KEY_TOTAL_OBJECTS = "meta.dumper.totalObjects";

	/**
	 * Dump meta key -- two dimensional array of int values. The data
	 * in column zero is for the referenced object; each further column
	 * is one occurrence.
	 */
	public static final String META_KEY_OBJECT_REFERENCE_OCCURRENCE = "meta.dumper.objectReferenceOccurrence";

	/**
	 * The date/time of the dump.
	 *
	 * @return a Date object.
	 */
	Date getDumpedTime();

	/**
	 * The date/time the dump completed.
	 *
	 * @return a Date object.
	 */
	Date getDumpComplete();

	/**
	 * User/Dump supplied extended (long) data.
	 *
	 * @return a Map object.  If not present, will return null.
	 */
	Map getExtendedData();

	/**
	 * User/Dump supplied short description of the dump.
	 *
	 * @return a String object.  If not present, will return null.
	 */
	String getDescription();

	/**
	 * The version of the dump.
	 */
	float getVersion();
}
