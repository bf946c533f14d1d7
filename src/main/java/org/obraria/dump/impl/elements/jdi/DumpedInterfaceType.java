/*
 * Captures a JDI interface mirror's superinterfaces, subinterfaces and implementors as arrays of
 * deferred registry references, or records the exception a query threw, and serves them back
 * through the InterfaceType API. The constructor fills six fields from the live mirror.
 * encode/decode write and read them in one fixed order. The public accessors first raise any
 * recorded exception and then resolve the matching array into a list once, caching it in a
 * transient field.
 */
package org.obraria.dump.impl.elements.jdi;

import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.obraria.dump.impl.DeferredReference;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.PendingDumpTask;
import org.obraria.dump.impl.elements.HashKey;
import org.obraria.dump.impl.io.BinaryDecoder;
import org.obraria.dump.impl.io.BinaryEncoder;

public class DumpedInterfaceType extends DumpedReferenceType
  implements InterfaceType
{

  //------------------------------
  // Static variables

  public static final int COMPLEXITY = 0;

  //------------------------------
  // Static methods

  public static HashKey hash(ObjectRegistry registry, InterfaceType aMirror)
  {
    // Interface keys are built exactly as for any other reference type, so lookups for an
    // interface agree with keys made through DumpedReferenceType.
    return DumpedReferenceType.hash(registry, aMirror);
  }

  //------------------------------
  // Constructors

  public DumpedInterfaceType()
  {
  }

  //------------------------------
  // Forward Reference methods

  public IntList getForwardReferences()
  {
    // The three reference arrays and their three exception references are added on top of the
    // superclass's list, so the registry knows every entry this object's encoded form points to.
    IntList fRef = super.getForwardReferences();
    fRef.add(superinterfaces);
    fRef.add(superinterfacesException);
    fRef.add(subinterfaces);
    fRef.add(subinterfacesException);
    fRef.add(implementors);
    fRef.add(implementorsException);
    return fRef;
  }

  /**
   * Each of the three JDI queries has its own try block, so a failure in one still lets the other
   * two be captured. Every element is looked up at DEPTH_SHALLOW with the key from its own hash
   * method.
   */
  public DumpedInterfaceType(PendingDumpTask task, ObjectRegistry registry)
  {
    super(task, registry);
    InterfaceType it = (InterfaceType) task.getJDIObject();
    try
    {
      List raw = it.superinterfaces();
      superinterfaces = new DeferredReference[raw.size()];
      Iterator iterator = raw.iterator();
      int i = 0;
      while(iterator.hasNext())
      {
        InterfaceType iti = (InterfaceType) iterator.next();
        superinterfaces[i++] = registry.lookup(DumpedInterfaceType.class, iti, hash(registry, iti), ObjectRegistry.DEPTH_SHALLOW);
      }
    }
    catch(Exception e)
    {
      // On failure the possibly half-filled array is dropped and only the exception reference is
      // kept, so an exception reference and a non-null array never come from the same failed
      // query.
      superinterfacesException = registry.lookup(e);
      superinterfaces = null;
    }
    try
    {
      List raw = it.subinterfaces();
      subinterfaces = new DeferredReference[raw.size()];
      Iterator iterator = raw.iterator();
      int i = 0;
      while(iterator.hasNext())
      {
        InterfaceType iti = (InterfaceType) iterator.next();
        subinterfaces[i++] = registry.lookup(DumpedInterfaceType.class, iti, hash(registry, iti), ObjectRegistry.DEPTH_SHALLOW);
      }
    }
    catch(Exception e)
    {
      subinterfacesException = registry.lookup(e);
      subinterfaces = null;
    }
    try
    {
      List raw = it.implementors();
      implementors = new DeferredReference[raw.size()];
      Iterator iterator = raw.iterator();
      int i = 0;
      while(iterator.hasNext())
      {
        // Implementors are class types, so they are keyed and registered as DumpedClassType rather
        // than as interfaces.
        ClassType ct = (ClassType) iterator.next();
        implementors[i++] = registry.lookup(DumpedClassType.class, ct, DumpedClassType.hash(registry, ct), ObjectRegistry.DEPTH_SHALLOW);
      }
    }
    catch(Exception e)
    {
      implementorsException = registry.lookup(e);
      implementors = null;
    }
  }

  //------------------------------
  // Serialization methods

  public void encode(BinaryEncoder encoder) throws IOException
  {
    // The field order here must match decode exactly. Each array is followed by its exception
    // reference.
    super.encode(encoder);
    encoder.writeDeferredReferenceArray(superinterfaces);
    encoder.writeDeferredReference(superinterfacesException);
    encoder.writeDeferredReferenceArray(subinterfaces);
    encoder.writeDeferredReference(subinterfacesException);
    encoder.writeDeferredReferenceArray(implementors);
    encoder.writeDeferredReference(implementorsException);
  }

  public void decode(BinaryDecoder decoder) throws IOException
  {
    super.decode(decoder);
    superinterfaces = decoder.readDeferredReferenceArray();
    superinterfacesException = decoder.readDeferredReference();
    subinterfaces = decoder.readDeferredReferenceArray();
    subinterfacesException = decoder.readDeferredReference();
    implementors = decoder.readDeferredReferenceArray();
    implementorsException = decoder.readDeferredReference();
  }

  public byte getClassIdentifier()
  {
    return 19;
  }

  //------------------------------
  // Methods

  private DeferredReference[] implementors;
  private DeferredReference implementorsException;
  private transient List resolvedImplementors;

  /**
   * Resolution runs at most once. It needs an array and no recorded exception, then nulls the
   * array so later calls skip straight to the cached list. The list is transient, so after decode
   * the arrays are resolved again on first use.
   */
  private void resolveImplementors()
  {
    if(implementors != null && implementorsException == null)
    {
      resolvedImplementors = new ArrayList(implementors.length);
      resolve(implementors, resolvedImplementors);
      implementors = null;
    }
  }

  private DeferredReference[] subinterfaces;
  private DeferredReference subinterfacesException;
  private transient List resolvedSubinterfaces;

  private void resolveSubinterfaces()
  {
    if(subinterfaces != null && subinterfacesException == null)
    {
      resolvedSubinterfaces = new ArrayList(subinterfaces.length);
      resolve(subinterfaces, resolvedSubinterfaces);
      subinterfaces = null;
    }
  }

  private DeferredReference[] superinterfaces;
  private DeferredReference superinterfacesException;
  private transient List resolvedSuperinterfaces;

  private void resolveSuperinterfaces()
  {
    if(superinterfaces != null && superinterfacesException == null)
    {
      resolvedSuperinterfaces = new ArrayList(superinterfaces.length);
      resolve(superinterfaces, resolvedSuperinterfaces);
      superinterfaces = null;
    }
  }

	/**
	 * The recorded exception is checked before resolving. When the query had failed, the array is
	 * null and resolution is skipped.
	 */
	public List superinterfaces()
	{
	  checkRuntimeException(superinterfacesException);
		resolveSuperinterfaces();
    return resolvedSuperinterfaces;
	}

	public List subinterfaces()
	{
	  checkRuntimeException(subinterfacesException);
		resolveSubinterfaces();
    return resolvedSubinterfaces;
	}

	public List implementors()
	{
	  checkRuntimeException(implementorsException);
		resolveImplementors();
    return resolvedImplementors;
	}

}
