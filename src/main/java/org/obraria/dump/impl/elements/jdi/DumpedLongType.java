/*
 * Represents the JDI primitive long type, with no state beyond its superclass; its serialization
 * only delegates.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.LongType;

import java.io.IOException;

import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedLongType extends DumpedPrimitiveType
  implements LongType
{

  //------------------------------
  // Static variables

  public static final int COMPLEXITY = 0;

  //------------------------------
  // Static methods

  public static HashKey hash(ObjectRegistry registry, LongType aMirror)
  {
    // The key is a constant, so every LongType mirror hashes to the same key.
    return HashKey.EMPTY_HASHKEY;
  }

  //------------------------------
  // Constructors

  public DumpedLongType(PendingDumpTask task, ObjectRegistry registry)
  {
    super(task, registry);
  }

  public DumpedLongType()
  {
  }

  //------------------------------
  // Serialization methods

  public void encode(BinaryEncoder encoder) throws IOException
  {
    super.encode(encoder);
  }

  public void decode(BinaryDecoder decoder) throws IOException
  {
    super.decode(decoder);
  }

  public byte getClassIdentifier()
  {
    // A tag unique among the dumped types shown (19 to 22).
    return 22;
  }

}
