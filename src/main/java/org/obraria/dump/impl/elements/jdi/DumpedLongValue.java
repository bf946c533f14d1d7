package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.LongValue;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

/**
 * Dump-side copy of a LongValue; the only state is the value itself.
 */
public class DumpedLongValue extends DumpedPrimitiveValue
  implements LongValue
{

  //------------------------------
  // Static variables

  public static final int COMPLEXITY = 0;

  //------------------------------
  // Static methods

  public static HashKey hash(ObjectRegistry registry, LongValue aMirror)
  {
    // Keyed by the value alone, so equal longs share a key.
    return new HashKey(aMirror.value());
  }

  //------------------------------
  // Constructors

  public DumpedLongValue(PendingDumpTask task, ObjectRegistry registry)
  {
    super(task, registry);
    LongValue lv = (LongValue) task.getJDIObject();
    value = lv.value();
  }

  public DumpedLongValue()
  {
  }

  //------------------------------
  // Serialization methods

  public void encode(BinaryEncoder encoder) throws IOException
  {
    super.encode(encoder);
    encoder.writeLong(value);
  }

  public void decode(BinaryDecoder decoder) throws IOException
  {
    super.decode(decoder);
    value = decoder.readLong();
  }

  public byte getClassIdentifier()
  {
    return 23;
  }

  //------------------------------
  // Methods

  //-- Comparable Methods

  public int compareTo(LongValue o)
  {
    // Values from a dump are not ordered; every call throws.
    throw new UnsupportedOperationException("Operation not supported in this context");
  }

  //-- LongValue Methods

  /**
   * Returns this Mirror's value.
   *
   * @return the primitive long value for this Mirror.
   */
	public long value()
	{
		return value;
	}

	/**
   * Returns true if value is non-zero.
   *
   * @return a primitive boolean with a value of true if value is non-zero.
   */
	public boolean booleanValue()
	{
		// Any non-zero value is true, e.g. 2 and -1.
		return value != 0;
	}

	/**
   * Returns value converted to a primitive byte.
   *
   * @return this value as a byte.
   */
	public byte byteValue()
	{
		// Narrowing keeps the low 8 bits: 300 gives 44, 128 gives -128.
		return (byte)value;
	}

	/**
   * Returns value converted to a primitive char.
   *
   * @return this value as a char.
   */
	public char charValue()
	{
		return (char)value;
	}

	/**
   * Returns value converted to a primitive short.
   *
   * @return this value as a short.
   */
	public short shortValue()
	{
		// Keeps the low 16 bits, signed: 40000 gives -25536.
		return (short)value;
	}

	/**
   * Returns value converted to a primitive int.
   *
   * @return this value as an int.
   */
	public int intValue()
	{
		// Keeps the low 32 bits: 4294967296 gives 0.
		return (int)value;
	}

	/**
   * Returns value converted to a primitive long.
   *
   * @return this value as a long.
   */
	public long longValue()
	{
		return value;
	}

	/**
   * Returns value converted to a primitive float.
   *
   * @return this value as a float.
   */
	public float floatValue()
	{
		// Widening to float rounds beyond 2^24: 16777217 gives 16777216.0.
		return value;
	}

	/**
   * Returns value converted to a primitive double.
   *
   * @return this value as a double.
   */
	public double doubleValue()
	{
		// Widening to double rounds beyond 2^53: 9007199254740993 gives 9007199254740992.0.
		return value;
	}

  private long value;

}
