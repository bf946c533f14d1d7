/*
 * Captures a JDI code location: its declaring type and method as deferred references, its code
 * index, line number and source name, plus any exception from the source-name query. Locations are
 * keyed by combining the gid of the method, or of the declaring type when there is no method, with
 * the code index. getSpecificDeferredReference registers those owners before the location itself.
 * The Location accessors answer from stored fields, and stratum or path queries throw
 * UnsupportedOperationException.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;

import java.io.IOException;

import org.obraria.dump.impl.DeferredExceptionReference;
import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedLocation extends DumpedMirror
  implements Location
{

  //------------------------------
  // Static variables

  public static final int COMPLEXITY = 0;

  //------------------------------
  // Static methods

  public static HashKey hash(ObjectRegistry registry, Location aMirror, int major)
  {
    // Code indices above 4294967295 stop the process after printing a stack dump. Smaller values
    // are cast to int before combine, so only the low 32 bits count. For example, 3000000000
    // becomes -1294967296.
    long minor = aMirror.codeIndex();
    if(minor > 4294967295L)
    {
      System.err.println("Code index value exceeds Integer.MAX_VALUE :" + minor);
      Thread.dumpStack();
      System.exit(1);
    }
    return new HashKey(ObjectRegistry.combine(major, (int)minor));
  }

  public static DeferredReference getSpecificDeferredReference(ObjectRegistry registry, Location loc)
  {
    if(loc != null)
    {
      // The declaring type is always registered. Its gid becomes the key's major part only when
      // the location has no method; otherwise the method is registered shallowly and its gid is
      // used. A null location yields null.
      int major = 0;
      DeferredReference declaringTypeDR = DumpedReferenceType.getSpecificDeferredReference(registry, loc.declaringType());
      Method method = loc.method();
      if(method == null)
      {
        major = declaringTypeDR.gid;
      }
      else
      {
        DeferredReference methodDR = registry.lookup(DumpedMethod.class, method, DumpedMethod.hash(registry, method), ObjectRegistry.DEPTH_SHALLOW);
        major = methodDR.gid;
      }
      return registry.lookup(DumpedLocation.class, loc, hash(registry, loc, major), ObjectRegistry.DEPTH_SHALLOW);
    }
    return null;
  }

  //------------------------------
  // Constructors

  public DumpedLocation()
  {
  }

  //------------------------------
  // Forward Reference methods

  public IntList getForwardReferences()
  {
    IntList fRef = super.getForwardReferences();
    fRef.add(declaringType);
    fRef.add(method);
    fRef.add(sourceNameException);
    return fRef;
  }

  public DumpedLocation(PendingDumpTask task, ObjectRegistry registry)
  {
    super(task, registry);
    Location location = (Location) task.getJDIObject();
    // Declaring type and method failures are stored in the same fields as exception references, so
    // forward references and encoding treat both cases alike.
    try
    {
      declaringType = DumpedReferenceType.getSpecificDeferredReference(registry, location.declaringType());
    }
    catch(Exception e)
    {
      declaringType = registry.lookup(e);
    }
    try
    {
      method = DumpedTypeComponent.getSpecificDeferredReference(registry, location.method());
    }
    catch(Exception e)
    {
      method = registry.lookup(e);
    }
    // Code index and line number are read without a guard, so an exception from either propagates
    // out of the constructor.
    codeIndex = location.codeIndex();
    lineNumber = location.lineNumber();
    try
    {
      // When sourceName throws, the field stays null and the exception is kept separately in
      // sourceNameException.
      sourceName = location.sourceName();
    }
    catch(Exception e)
    {
      sourceNameException = registry.lookup(e);
    }
  }

  //------------------------------
  // Serialization methods

  public void encode(BinaryEncoder encoder) throws IOException
  {
    // Field order here must match decode exactly. sourceName is written even when it stayed null
    // because of a recorded exception.
    super.encode(encoder);
    encoder.writeDeferredReference(declaringType);
    encoder.writeDeferredReference(method);
    encoder.writeLong(codeIndex);
    encoder.writeUTF(sourceName);
    encoder.writeDeferredReference(sourceNameException);
    encoder.writeInt(lineNumber);
  }

  public void decode(BinaryDecoder decoder) throws IOException
  {
    super.decode(decoder);
    declaringType = decoder.readDeferredReference();
    method = decoder.readDeferredReference();
    codeIndex = decoder.readLong();
    sourceName = decoder.readUTF();
    sourceNameException = decoder.readDeferredReference();
    lineNumber = decoder.readInt();
  }

  public byte getClassIdentifier()
  {
    return 21;
  }

  //------------------------------
  // Methods

  private final void checkException(DeferredReference per) throws AbsentInformationException
  {
    // Rethrows a recorded AbsentInformationException. Any other recorded exception becomes an
    // UnsupportedOperationException carrying its message.
    if(per != null && per instanceof DeferredExceptionReference)
    {
      Exception e = ((DeferredExceptionReference)per).getException();
      if(e instanceof AbsentInformationException)
        throw (AbsentInformationException) e;
      throw new UnsupportedOperationException("Unknown exception: " + e.getMessage());
    }
  }

  ///-- Comparable Methods

  public int compareTo(Location o)
  {
    throw new UnsupportedOperationException("Operation not supported in this context");
  }

  ///-- Location Methods

  /**
   * Gets the type containing this code location.
   *
   * @return a ReferenceType mirroring the type containing this location.
   */
	public ReferenceType declaringType()
	{
		return declaringType != null ? (ReferenceType) declaringType.getReference() : null;
	}

	/**
   * Gets the method containing this code location.
   *
   * @return a Method mirroring the method containing this location.
   */
	public Method method()
	{
		return method != null ? (Method) method.getReference() : null;
	}

	/**
   * Gets the current code index for this location.
   *
   * @return the primitive long value representing the code index.
   */
	public long codeIndex()
	{
		return codeIndex;
	}

	/**
   * Gets the name of the source file containing this code location.
   *
   * @return a String containing the name of the source file
   * @throws AbsentInformationException if the line information is not available.
   */
	public String sourceName() throws AbsentInformationException
	{
	  // The recorded exception is raised before the stored name is returned.
	  checkException(sourceNameException);
		return sourceName;
	}

	public String sourceName(String stratum) throws AbsentInformationException
	{
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public String sourcePath() throws AbsentInformationException
	{
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public String sourcePath(String stratum) throws AbsentInformationException
	{
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	public int lineNumber(String stratum)
	{
		throw new UnsupportedOperationException("Operation not supported in this context");
	}

	/**
   * Gets the line number for this code location of default stratum.
   *
   * @return the line number represented by this Location.
   */
	public int lineNumber()
	{
		return lineNumber;
	}

  private DeferredReference declaringType;
  private DeferredReference method;
  private long codeIndex;
  private String sourceName;
  private DeferredReference sourceNameException;
  private int lineNumber;

}
