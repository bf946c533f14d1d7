/*
 * Records a JDI local variable's name, type name, signature, argument flag and type as a deferred
 * reference, or the exception that fetching the type raised. It encodes and decodes these in one
 * fixed order and answers LocalVariable queries from them. The operations it cannot answer from
 * the stored fields throw UnsupportedOperationException.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Type;

import java.io.IOException;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedLocalVariable extends DumpedMirror
  implements LocalVariable
{

  //------------------------------
  // Static variables

  public static final int COMPLEXITY = 0;

  //------------------------------
  // Static methods

  public static HashKey hash(ObjectRegistry registry, LocalVariable aMirror, int stackFrameGid)
  {
    // The key is seeded with the owning stack frame's gid, and the variable name is added to it.
    // Two variables with the same name in the same frame therefore produce equal keys.
    HashKey key = new HashKey(stackFrameGid);
    key.add(aMirror.name());
    return key;
  }

  //------------------------------
  // Constructors

  public DumpedLocalVariable()
  {
  }

  //------------------------------
  // Forward Reference methods

  public IntList getForwardReferences()
  {
    IntList fRef = super.getForwardReferences();
    fRef.add(type);
    return fRef;
  }

  public DumpedLocalVariable(PendingDumpTask task, ObjectRegistry registry)
  {
    super(task, registry);
    LocalVariable lv = (LocalVariable) task.getJDIObject();
    name = lv.name();
    typeName = lv.typeName();
    signature = lv.signature();
    isArgument = lv.isArgument();
    try
    {
      // Fetching the type can fail, for example with ClassNotLoadedException when the class is not
      // loaded. The failure is then stored in the same type field as an exception reference.
      type = DumpedType.getSpecificDeferredReference(registry, lv.type());
    }
    catch(Exception e)
    {
      type = registry.lookup(e);
    }
  }

  //------------------------------
  // Serialization methods

  public void encode(BinaryEncoder encoder) throws IOException
  {
    // Field order here must match decode exactly: name, typeName, type, signature, isArgument.
    super.encode(encoder);
    encoder.writeUTF(name);
    encoder.writeUTF(typeName);
    encoder.writeDeferredReference(type);
    encoder.writeUTF(signature);
    encoder.writeBoolean(isArgument);
  }

  public void decode(BinaryDecoder decoder) throws IOException
  {
    super.decode(decoder);
    name = decoder.readUTF();
    typeName = decoder.readUTF();
    type = decoder.readDeferredReference();
    signature = decoder.readUTF();
    isArgument = decoder.readBoolean();
  }

  public byte getClassIdentifier()
  {
    return 20;
  }

  //------------------------------
  // Methods

  private final void checkException(DeferredReference per) throws ClassNotLoadedException
  {
    // Rethrows a recorded ClassNotLoadedException as is. Any other recorded exception becomes an
    // UnsupportedOperationException carrying its message.
    if(per != null && per instanceof DeferredExceptionReference)
    {
      Exception e = ((DeferredExceptionReference)per).getException();
      if(e instanceof ClassNotLoadedException)
        throw (ClassNotLoadedException) e;
      throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
    }
  }

  ///-- Comparable Methods

  public int compareTo(LocalVariable o)
  {
    throw new UnsupportedOperationException("Operation not supported in this context");
  }

  ///-- LocalVariable Methods

	public String name()
	{
		return name;
	}

	public String typeName()
	{
		return typeName;
	}

	public Type type() throws ClassNotLoadedException
	{
		// A stored exception is rethrown as in checkException. Otherwise the deferred reference is
		// resolved to the Type, and null is returned when no type was recorded.
		if(type instanceof DeferredExceptionReference)
		{
		  Exception e = ((DeferredExceptionReference)type).getException();
      if(e instanceof ClassNotLoadedException)
        throw (ClassNotLoadedException) e;
      throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
		}
		else
		  return type != null ? (Type) type.getReference() : null;
	}

	public String signature()
	{
		return signature;
	}

	public String genericSignature()
	{
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public boolean isVisible(StackFrame frame)
	{
    try
    {
      // Visibility is tested by asking the given frame for this variable's value. Any exception
      // from that call is reported as not visible.
      frame.getValue(this);
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
	}

  public boolean isArgument()
	{
		return isArgument;
	}

  private DeferredReference type;
  private boolean isArgument;
  private String signature;
  private String typeName;
  private String name;

}
