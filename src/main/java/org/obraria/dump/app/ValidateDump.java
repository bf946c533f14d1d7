/*
 * Reads a raw dump file and prints its contents: the basic and extended metadata recorded with the
 * dump, and reference paths leading from chosen entries back to the VM entry. For path searches,
 * createReferenceMap() first inverts every entry's forward references into a referrer table and
 * records a name per entry. findPath() then walks that table depth first and prints each path that
 * reaches the VM entry. Metadata is read once and cached by loadMeta().
 */
package org.obraria.dump.app;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectLoader;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.elements.Dumpable;
import org.obraria.dump.impl.io.reader.DumpReaderException;
import org.obraria.dump.impl.io.reader.rawstream.RawDumpReader;

public class ValidateDump {

  /**
   * Source of indentation for formOutputLine(); its length caps the depth that can be printed.
   */
  private static final String BLANKS = "                                                                                                                                                                                                                                                                                                                                                                        ";

  /**
   * Pairs a count with a name so that lists sort by count, smallest first.
   */
  class SortableElement implements Comparable {
    int count;
    String className;

    SortableElement(int count, String className) {
      this.count = count;
      this.className = className;
    }

    @Override
    public int compareTo(Object obj) {
      // Subtracting in this order sorts ascending: counts 3 and 10 compare as -7, so 3 prints
      // first.
      return (this.count - ((SortableElement) obj).count);
    }

    @Override
    public String toString() {
      return "\t\t\t" + this.count + "\t" + this.className;
    }
  }

  private static final int MAX_ERRORS = 10;

  private RawDumpReader dumpReader = null;
  private DumpMeta meta = null;
  private int[][] referenceMap = null;
  private String[] classNames = null;

  /**
   * Prints usage to standard error and ends the process with status -1; it never returns.
   */
  public static void useMessage() {
    System.err.println("Useage: java ValidateDump -input dumpfile.rdm ");
    System.exit(-1);
  }

  private void loadMeta()
      throws IOException, DumpReaderException {
    // The meta record is fetched once and reused by both validate methods.
    if (this.meta == null) {
      this.meta = (DumpMeta) dumpReader.read(DumpMeta.META_IDENTIFIER);
    }
  }

  public void validateBasicMeta()
      throws IOException, DumpReaderException {

    loadMeta();

    System.out.println("Basic meta information:");
    System.out.println("\tEncoding level is " + this.meta.getVersion());
    System.out.println("\tBegin : " + this.meta.getDumpedTime());
    System.out.println("\tFinish: " + this.meta.getDumpComplete());
    // Elapsed time is the difference of the two timestamps in milliseconds: a begin at t and a
    // finish at t+1500 prints 1500.
    System.out.println("\t\t(Elapsed mSec: " + (this.meta.getDumpComplete().getTime() - this.meta.getDumpedTime().getTime()) + ")");
    System.out.println("\tDescription is '" + this.meta.getDescription() + "'");
  }

  public void validateExtendedMeta()
      throws IOException, DumpReaderException {

    loadMeta();

    System.out.println("Extended meta information:");
    Map extendedMap = this.meta.getExtendedData();
    Iterator iterator = extendedMap.keySet().iterator();

    while (iterator.hasNext()) {
      String key = (String) iterator.next();
      // Three keys get special formatting; any other key falls to the USER branch and is printed
      // with its value's toString().
      if (key.equals(DumpMeta.META_KEY_TOTAL_OBJECTS)) {
        System.out.println("\t\tTOTAL_OBJECTS (count of objects contained in dump)");
        System.out.println("\t\t\t" + extendedMap.get(key));
      } else if (key.equals(DumpMeta.META_KEY_DUMPED_CLASSES)) {
        System.out.println("\t\tDUMPED_CLASSES (number of class types occuring in dump)");
        // The value maps class name to an Integer count. Each pair becomes a SortableElement so
        // classes print in ascending count order.
        Map classes = (Map) extendedMap.get(key);
        Iterator iter = classes.keySet().iterator();
        List sorted = new ArrayList();
        while (iter.hasNext()) {
          String thisKey = (String) iter.next();
          sorted.add(new SortableElement(((Integer) classes.get(thisKey)).intValue(), thisKey));
        }
        Collections.sort(sorted);
        iter = sorted.iterator();
        while (iter.hasNext()) {
          System.out.println(iter.next());
        }
      } else if (key.equals(DumpMeta.META_KEY_OBJECT_REFERENCE_OCCURRENCE)) {
        System.out.println("\t\tOBJECT_REFERENCE_OCCURRENCE (number of object-reference objects in dump)");
        // Each row starts with the gid of a ReferenceType, which is read back for its name. The
        // count is the row length minus that first cell, so a row of 4 ints reports 3.
        int[][] occurrences = (int[][]) extendedMap.get(key);
        List sorted = new ArrayList();

        for (int i = 0; i < occurrences.length; i++) {
          ReferenceType drt = (ReferenceType) dumpReader.read(occurrences[i][0]);
          sorted.add(new SortableElement(occurrences[i].length - 1, drt.name()));
        }
        Collections.sort(sorted);
        Iterator iter = sorted.iterator();

        while (iter.hasNext()) {
          System.out.println(iter.next());
        }

      } else {
        System.out.println("\t\tUSER: " + key + " = " + extendedMap.get(key));
      }
    }

  }

  public void findPath(String theClassName) {

    // createReferenceMap() must have run first; it records each entry's class name.
    for (int gid = 0; gid < this.classNames.length; gid++) {
      // Every entry whose recorded name matches starts its own search, so a class with several
      // instances prints paths for each.
      if (theClassName.equals(this.classNames[gid])) {
        findPath(gid);
      }
    }
  }

  public void findPath(int gid) {

    printPathToGid(gid, 0, new IntList(), new Stack());
  }

  public void printPathToGid(int gid, int depth, IntList seen, Stack msgStack) {

    // The line is pushed before descending, so the stack holds the path from the start gid down to
    // the current one.
    msgStack.push(formOutputLine(gid, depth, resolveToString(gid)));
    seen.add(gid);

    // follow referrers until gid 1 is reached, then print the collected path
    if (gid != ObjectRegistry.GID_VM_IDENTIFIER) {
      // referenceMap[gid] lists the entries that refer to gid. It is null when nothing refers to
      // gid, which ends the branch silently.
      for (int i = 0; this.referenceMap[gid] != null && i < this.referenceMap[gid].length; i++) {
        // A null name means the referrer is not an object, frame or VM, or its name lookup threw.
        if (this.classNames[referenceMap[gid][i]] == null) {
          // don't recurse on null gids
        } else {
          // Gids already in seen are skipped, which stops cycles in the reference graph from
          // recursing forever.
          if (!seen.contains(referenceMap[gid][i])) {
            printPathToGid(referenceMap[gid][i],
                depth + 1,
                seen,
                msgStack);
          }
        }
      }
    } else {
      // The VM entry has been reached: the whole stack is printed as one path.
      printMessageStack(msgStack);
    }

    // Popping on the way out lets sibling branches reuse the same stack.
    msgStack.pop();
    seen.trim();
  }

  public void printMessageStack(Stack msgStack) {

    System.out.println("");
    // A Stack iterates from bottom to top, so the start gid prints first and the VM entry last.
    for (
        Iterator iterator = msgStack.iterator();
        iterator.hasNext();) {
      System.out.println(iterator.next());
    }

  }

  public String formOutputLine(int gid, int depth, String msg) {

    // For gid 42 at depth 3 with message m this gives 42, tab, 3, tab, a dot, three spaces, then
    // m. depth must not exceed the length of BLANKS, or substring throws.
    return "" + gid + "\t" + depth + "\t."
        + BLANKS.substring(0, depth) + msg;
  }

  public String resolveToString(int gid) {

    String ret = null;

    try {
      // Any failure here, whether the read or a remote call on the loaded object, prints a trace
      // and exits the process with -1.
      Object obj = this.dumpReader.read(gid);

      if (obj instanceof VirtualMachine) {
        ret = "VirtualMachine";
      } else if (obj instanceof StackFrame) {
        StackFrame sf = (StackFrame) obj;
        ret = "StackFrame (Thread: " + sf.thread().name() + ")";
      } else if (obj instanceof ObjectReference) {
        ObjectReference or = (ObjectReference) obj;
        ret = "ObjRef: " + or.referenceType().name();
      } else {
        ret = obj.toString();
      }
    } catch (Exception exc) {
      System.err.println("printPathToGid(): DumpReaderException reading entry " + gid);
      exc.printStackTrace();
      System.exit(-1);
    }
    return ret;
  }

  public void createReferenceMap()
      throws DumpReaderException, IOException {
    // One slot per dump entry, so gids serve directly as array indices.
    IntList[] tempRefMap = new IntList[this.dumpReader.getEntryCount()];
    this.classNames = new String[tempRefMap.length];
    for (int i = 0; i < tempRefMap.length; i++) {
      Object obj = this.dumpReader.read(i);
      try {
        // Only object references, frames and the VM get a name; every other entry keeps null.
        if (obj instanceof ObjectReference) {
          this.classNames[i] = ((ObjectReference) obj).referenceType().name();
        } else if (obj instanceof StackFrame) {
          this.classNames[i] = ((StackFrame) obj).toString();
        } else if (obj instanceof VirtualMachine) {
          this.classNames[i] = ((VirtualMachine) obj).toString();
        }
      } catch (UnsupportedOperationException uoe) {
        // all gracefully ignored.
      }
      // Forward references are inverted here: if entry 5 refers to 7 and 9, then 5 is added to the
      // lists of 7 and 9.
      int[] refs = ((Dumpable) obj).getForwardReferences().toArray();
      for (int j = 0; j < refs.length; j++) {
        if (tempRefMap[refs[j]] == null) {
          tempRefMap[refs[j]] = new IntList();
        }
        // record each referrer only once
        if (!tempRefMap[refs[j]].contains(i)) {
          tempRefMap[refs[j]].add(i);
        }
      }
    }

    // Lists become plain int arrays; slots with no referrers stay null.
    this.referenceMap = new int[tempRefMap.length][];
    for (int i = 0; i < tempRefMap.length; i++) {
      if (tempRefMap[i] != null) {
        referenceMap[i] = tempRefMap[i].toArray();
        tempRefMap[i] = null; // release each list once converted
      }
    }
  }

  public ValidateDump(String fileName)
      throws IOException, DumpReaderException {
    dumpReader = new RawDumpReader(fileName);
    dumpReader.open();
    // The reader is set through a static method of ObjectLoader rather than held per instance.
    ObjectLoader.setReader(dumpReader);
  }

}
