package org.obraria.dump.app;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.app.util.GraphMatch;
import org.obraria.dump.impl.IntList;
import org.obraria.dump.impl.ObjectLoader;
import org.obraria.dump.impl.ObjectRegistry;
import org.obraria.dump.impl.elements.Dumpable;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalStringReference;
import org.obraria.dump.impl.elements.jdi.DumpedObjectReference;
import org.obraria.dump.impl.io.reader.DumpReaderException;
import org.obraria.dump.impl.io.reader.rawstream.RawDumpReader;

/**
 * Utility class for differencing ObjectReferenceOccurrence dTypes.
 */
public final class DumpDiff {

	/**
	 * We subslice Strings from this mass of text...
	 */
	private static final String BLANKS = "                          ";

	/**
	 * Positive values get a leading plus, negatives a minus, no grouping: 5 formats as "+5", -3 as
	 * "-3", 0 as "+0".
	 */
	private static final DecimalFormat SIGNED_DECIMALFORMAT = new DecimalFormat("+#####;-#####");
	private static final DecimalFormat DECIMALFORMAT = new DecimalFormat("#####;-#####");

	/**
	 * Bounds of the graphs formed for each occurrence by diff(ObjectReferenceDifference); both are
	 * inclusive, so a graph holds at most GRAPH_MAX_NODES + 1 nodes, well within GraphMatch.MAX_NODES.
	 */
	private static final int GRAPH_MAX_NODES = 50;
	private static final int GRAPH_MAX_DEPTH = 4;

	/**
	 * Static, so every DumpDiff shares them; the constructor overwrites them and the last instance
	 * built wins.
	 */
	private static boolean verbose = false;
	private static boolean veryVerbose = false;

	/**
	 * Normalized names...
	 */
	private static Map normalizedIds = new HashMap();

	/**
	 * Counter behind the normalized ids; the first name registered gets "1". Both dumps register
	 * into the same map, so equal names get equal ids across dumps.
	 */
	private static int nextId = 0;

	/**
	 * Pad some text.
	 */
	private static String pad(int len,String subject) {
		// Right-aligns subject in len columns: pad(6,"42") gives four blanks then "42". A longer
		// subject loses its leading characters, so pad(6,"1234567") gives "234567"; a len longer
		// than BLANKS plus the subject throws StringIndexOutOfBoundsException.
		String temp = new StringBuffer().append(BLANKS).append(subject).toString();
		return temp.substring(temp.length()-len);
	}

	/**
	 * Clear any normalized id information.
	 */
	private static void clearNormalizedId() {
		normalizedIds.clear();
		nextId = 0;
	}

	/**
	 * Register a normalized id.
	 */
	private static String registerNormalizedId(String newId) {
		// A null name is never registered and yields null; a name seen before keeps its first id.
		if (newId != null) {
			if (normalizedIds.containsKey(newId) == false) {
				normalizedIds.put(newId,String.valueOf(++nextId));
			}
		}
		return (String)normalizedIds.get(newId);
	}

	/**
	 * Retrieve a normalized Id.
	 */
	private static String getNormalizedId(String key) {
		return (String)normalizedIds.get(key);
	}

	/**
	 * Maybe report something really verbose :-)
	 */
	private static void veryVerbose(String msg) {
		if (veryVerbose) {
			System.out.println(msg);
		}
	}

	/**
	 * Maybe report something verbose.
	 */
	private static void verbose(String msg) {
		if (verbose) {
			System.out.println(msg);
		}
	}

	/**
	 * A mechanism to focus differencing on a set of object types.
	 */
	private List patterns;

	/**
	 * A counter with an upper bound, used to limit graph forming.
	 */
	static class GraphControl {

		int max = 0;

		int current = 0;

		GraphControl(int max) {
			this.max = max;
		}

		boolean keepGoing() {
			// Inclusive bound: with max 3 this still answers true when current is 3.
			return current <= max;
		}
	}

	/**
	 * The occurrence count difference of one object type between the dumps.
	 */
	static class ObjectReferenceDifference {

		String key;

		int oldCount = 0;

		/**
		 * Set to -1 when the key has no row in the older dump; oldCount then stays 0.
		 */
		int oldOccurrenceDataIndex = 0;

		int newCount = 0;

		int newOccurrenceDataIndex = 0;

		String getKey() {
			return key;
		}

		void setKey(String key) {
			this.key = key;
		}

		public String toString() {
			// Delta is new minus old: old 10 and new 7 print "-3".
			return new StringBuffer().append("ObjRef Difference:  old:")
				.append(pad(6,DECIMALFORMAT.format(oldCount))).append("  new:")
				.append(pad(6,DECIMALFORMAT.format(newCount))).append("  delta:")
				.append(pad(6,SIGNED_DECIMALFORMAT.format(newCount - oldCount))).append("  ")
				.append(key).toString();
		}
	}

	/**
	 * Information about a dump.
	 */
	class DumpInfo {

		/**
		 * Occurence data within the dump.
		 */
		int[][] occurrenceData = null;

		/**
		 * Reference info, note that this maybe normalized...
		 */
		int[][] referenceMap = null;

		/**
		 * Reference type gids.
		 */
		int[] referenceTypeMap = null;

		/**
		 * Reverse reference info.
		 */
		int[][] reverseReferenceMap = null;

		/**
		 * Displayable names.
		 */
		String[] displayableNames = null;

		/**
		 * Mapping from normalized ids to gids.
		 */
		Map normalKeyToGidMapping = new HashMap();

		/**
		 * The reader for the dump.
		 */
		RawDumpReader reader = null;

		/**
		 * Name of this dump file.
		 */
		String name = null;

		/**
		 * Constructor...
		 */
		DumpInfo(String name) {
			this.name = name;
		}

		/**
		 * Generate a graph.
		 */
		String formGraph(int gid,int maxNodes,int maxDepth) {
			StringBuffer graph = new StringBuffer(256);
			// Each call starts with an empty path and fresh node and depth counters.
			formGraph(new IntList(),graph,gid,new GraphControl(maxNodes),new GraphControl(maxDepth));
			return graph.toString();
		}

		/**
		 * Form the graph.
		 */
		private void formGraph(IntList seen,StringBuffer graph,int gid,GraphControl nodes,GraphControl depth) {
			// seen holds only the current path and is popped on the way out, so cycles stop but a
			// node reached by two routes is printed twice.
			if (seen.contains(gid) == false) {
				seen.add(gid);
				// Prefer the normalized id of the entry's reference type; fall back to the entry's
				// own name when the type has none.
				String name = getNormalizedId(displayableNames[referenceTypeMap[gid]]);
				if (name == null) {
					name = getNormalizedId(displayableNames[gid]);
				}

				// An entry without a normalized id adds nothing and its references are not
				// followed.
				if (name != null) {
					// Open...
					graph.append(new StringBuffer().append("(").append(name).toString());

					nodes.current++;
					depth.current++;

					// Maybe append the reference targets...
					if (gid != ObjectRegistry.GID_VM_IDENTIFIER && depth.keepGoing()) {
						// Reached for every entry but the VirtualMachine, and while depth allows; a
						// null reference list means no targets, and the targets stop once the node
						// count is spent.
						for (int i=0;referenceMap[gid] != null && i<referenceMap[gid].length && nodes.keepGoing();i++) {
							formGraph(seen,graph,referenceMap[gid][i],nodes,depth);
						}
					}
					// Back to this node's depth for its later siblings.
					depth.current--;

					// Terminate...
					graph.append(")");
				}
				// Pop even when nothing was appended, so seen mirrors the recursion path.
				seen.pop();
			}
		}

		/**
		 * A debugging dump of the data within this instance.
		 */
		void debugDump() {
			System.out.println("**** Occurrence Data ****");
			// Only valid after populate; the arrays are null until then.
			for (int i=0;i<occurrenceData.length;i++) {
				System.out.print(new StringBuffer().append("[").append(i).append("]\t").toString());
				for (int j=0;j<occurrenceData[i].length;j++) {
					System.out.print(new StringBuffer().append("(").append(occurrenceData[i][j]).append(") ").toString());
				}
				System.out.println("");
			}

			System.out.println("**** Reference Map ****");
			for (int i=0;i<referenceMap.length;i++) {
				System.out.print(new StringBuffer().append("(").append(i).append(")\t").toString());
				if (referenceMap[i] != null) {
					for (int j=0;j<referenceMap[i].length;j++) {
						System.out.print(new StringBuffer().append("(").append(referenceMap[i][j]).append(") ").toString());
					}
				}
				else {
					System.out.print("null");
				}
				System.out.println("");
			}

			System.out.println("**** Reverse Reference Map ****");
			for (int i=0;i<reverseReferenceMap.length;i++) {
				System.out.print(new StringBuffer().append("(").append(i).append(")\t").toString());
				if (reverseReferenceMap[i] != null) {
					for (int j=0;j<reverseReferenceMap[i].length;j++) {
						System.out.print(new StringBuffer().append("(").append(reverseReferenceMap[i][j]).append(") ").toString());
					}
				}
				else {
					System.out.print("null");
				}
				System.out.println("");
			}

			System.out.println("**** Displayable Names ****");
			for (int i=0;i<displayableNames.length;i++) {
				if (displayableNames[i] != null) {
					System.out.println(new StringBuffer().append("(").append(i).append(")\t").append(displayableNames[i]).toString());
				}
			}
		}

		/**
		 * Open the dump.
		 */
		void open() throws DumpReaderException, IOException {

			// Init the reader...
			veryVerbose(new StringBuffer().append("Attempting open of dump '").append(name).append("'").toString());
			// Only opens the stream; populate reads the entries.
			reader = new RawDumpReader(name);
			reader.open();
			veryVerbose("The open completes.");
		}
	}

	/**
	 * Populate the dump info from its reader.
	 */
	private static void populate(DumpInfo info) throws DumpReaderException, IOException {

		veryVerbose("Populating dump info object.");

		// ObjectLoader holds one reader at a time, so it is pointed at this dump before any of its
		// entries are read.
		ObjectLoader.setReader(info.reader);

		veryVerbose("Reading meta data.");
		DumpMeta meta = (DumpMeta)info.reader.read(DumpMeta.META_IDENTIFIER);
		Map extendedMap = meta.getExtendedData();

		veryVerbose("Reading occurrence data.");
		// Each row holds the gid of the referenced object in column 0 and one column per
		// occurrence: {12, 40, 41} means two occurrences of entry 12.
		info.occurrenceData = (int[][])extendedMap.get(DumpMeta.META_KEY_OBJECT_REFERENCE_OCCURRENCE);

		veryVerbose("Reading ObjectReference class names, forming reverse reference relationships.");
		// Every per-entry array is sized by the entry count, so all gids and reference targets
		// must lie in 0..entryCount-1.
		int entryCount = info.reader.getEntryCount();
		IntList[] tempRefMap = new IntList[entryCount];
		info.referenceMap = new int[entryCount][];
		info.referenceTypeMap = new int[entryCount];
		info.displayableNames = new String[entryCount];
		for (int i=0;i<entryCount;i++) {
			Object obj = info.reader.read(i);
			try {
				// Inner try: a failure to get the type gid leaves it 0 and naming still proceeds.
				try {
					if (obj instanceof ObjectReference) {
						info.referenceTypeMap[i]= ((DumpedObjectReference)obj).referenceTypeGID();
					}
				}
				catch (Exception e) {
					// The reference type is optional here
				}

				// ThreadReference, ThreadGroupReference and ClassObjectReference extend
				// ObjectReference in JDI, so they and DumpedMinimalStringReference are tested
				// before the generic ObjectReference branch.
				if (obj instanceof VirtualMachine) {
					info.displayableNames[i] = "VirtualMachine";
				}
				else if (obj instanceof ReferenceType) {
					try {
						info.displayableNames[i] = ((ReferenceType)obj).name();
					}
					catch (Exception e) {
						info.displayableNames[i] = "Not available?";
					}
				}
				else if (obj instanceof ThreadReference) {
					try {
						info.displayableNames[i] = new StringBuffer().append("ThrdRef/Name:").append(((ThreadReference)obj).name()).toString();
					}
					catch (Exception e) {
						info.displayableNames[i] = "ThrdRef/Name:'n/a'";
					}
				}
				else if (obj instanceof ThreadGroupReference) {
					try {
						info.displayableNames[i] = new StringBuffer().append("ThrdGrpRef/Name:").append(((ThreadGroupReference)obj).name()).toString();
					}
					catch (Exception e) {
						info.displayableNames[i] = "ThrdGrpRef/Name:'n/a'";
					}
				}
				else if (obj instanceof StackFrame) {
					// No local catch: a failure here falls to the outer handler.
					info.displayableNames[i] = new StringBuffer().append("StackFrame/Thread:").append(((StackFrame)obj).thread().name()).toString();
				}
				else if (obj instanceof DumpedMinimalStringReference) {
					info.displayableNames[i] = "ObjRef/RefTypName:org.obraria.dump.impl.elements.jdi.DumpedMinimalStringReference";
				}
				else if (obj instanceof ClassObjectReference) {
					try {
						info.displayableNames[i] = new StringBuffer().append("ClassObjRef/ReflectedType:").append(((ClassObjectReference)obj).reflectedType().name()).append(")").toString();
					}
					catch (Exception e) {
						info.displayableNames[i] = "ClassObjRef/ReflectedType:'n/a')";
					}
				}
				else if (obj instanceof ObjectReference) {
					info.displayableNames[i] = new StringBuffer().append("ObjRef/RefTypName:").append(((ObjectReference)obj).referenceType().name()).toString();
				}
			}
			catch (Exception e) {
				// Any failure not caught above names the entry by its Java class instead.
				info.displayableNames[i] = obj.getClass().getName(); 
			}

			// Store the referenceMap name...
			info.normalKeyToGidMapping.put(registerNormalizedId(info.displayableNames[i]),new Integer(i));

			// Store the forward reference map...
			info.referenceMap[i] = ((Dumpable)obj).getForwardReferences().toArray();
			// Forward targets are sorted ascending with duplicates kept. Entries sharing a
			// displayable name share one normalized key, so normalKeyToGidMapping keeps only the
			// last gid put for it.
			Arrays.sort(info.referenceMap[i]);

			// Build reverse map...
			for (int j=0;j<info.referenceMap[i].length;j++) {
				if (tempRefMap[info.referenceMap[i][j]] == null) {
					tempRefMap[info.referenceMap[i][j]] = new IntList();
				}
				// The reverse list holds each referrer once even when it references the target
				// several times.
				if (tempRefMap[info.referenceMap[i][j]].contains(i) == false) {
					tempRefMap[info.referenceMap[i][j]].add(i);
				}
			}
		}

		// Now complete/sort the reverse map...
		info.reverseReferenceMap = new int[tempRefMap.length][];
		for (int i=0;i<entryCount;i++) {
			// Entries nobody references keep a null row; each list is released once copied.
			if (tempRefMap[i] != null) {
				info.reverseReferenceMap[i] = tempRefMap[i].toArray();
				Arrays.sort(info.reverseReferenceMap[i]);
				tempRefMap[i] = null;
			}
		}

		// Done for now...
		veryVerbose("Populating dump info object... complete.");
	}

	private DumpInfo olderInfo;
	private DumpInfo newerInfo;

	/**
	 * patterns are regular expressions compiled here, so a malformed one throws
	 * PatternSyntaxException from the constructor.
	 */
	public DumpDiff(boolean veryVerbose,boolean verbose,String older,String newer,List patterns) {

		DumpDiff.verbose = verbose;
		DumpDiff.veryVerbose = veryVerbose;

		// Create the info objects...
		olderInfo = new DumpInfo(older);
		newerInfo = new DumpInfo(newer);

		this.patterns = new ArrayList();
		Iterator iterator = patterns.iterator();
		while (iterator.hasNext()) {
			this.patterns.add(Pattern.compile((String)iterator.next()));
		}
	}

	/**
	 * Perform a diff on two dump files.
	 */
	public void diff() throws DumpReaderException, IOException {
		veryVerbose("Differencing begins");

		// Reset before loading so numbering restarts at 1 and both dumps share one numbering.
		clearNormalizedId();

		// ------------ Load each... -----------------
		veryVerbose("Opening 'old'...");
		// Open then populate each dump in turn; populate repoints ObjectLoader, so the older dump
		// is fully read first.
		// Only populate reads a dump, so each reader is closed, and ObjectLoader let go, once it ends.
		olderInfo.open();
		try {
			populate(olderInfo);
		} finally {
			ObjectLoader.resetLoader();
		}

		veryVerbose("Opening 'new'...");
		newerInfo.open();
		try {
			populate(newerInfo);
		} finally {
			ObjectLoader.resetLoader();
		}

		// ------------ Find any count differences -----------------
		veryVerbose("Finding object count diffrences");

		Map diffMap = new HashMap();
		for (int i=0;i<olderInfo.occurrenceData.length;i++) {

			ObjectReferenceDifference ord = new ObjectReferenceDifference();
			// Rows are matched by displayable name, not gid, since gids differ between dumps. If
			// two older rows share a name, the later one replaces the earlier in diffMap.
			String olderNormalizedKey = olderInfo.displayableNames[olderInfo.occurrenceData[i][0]];
			ord.setKey(olderNormalizedKey);
			// Occurrence count is the row length minus the gid column.
			ord.oldCount = olderInfo.occurrenceData[i].length - 1;
			ord.oldOccurrenceDataIndex = i;

			// Look for this in the newer...
			ord.newOccurrenceDataIndex = -1;
			// Linear search: the first newer row with the same name wins; no match leaves index -1
			// and newCount 0.
			for (int j=0;ord.newOccurrenceDataIndex == -1 && j<newerInfo.occurrenceData.length;j++) {
				String newerNormalizedKey = newerInfo.displayableNames[newerInfo.occurrenceData[j][0]];
				if (newerNormalizedKey != null && newerNormalizedKey.equals(olderNormalizedKey)) {
					ord.newOccurrenceDataIndex = j;
				}
			}

			// Good to update...
			if (ord.newOccurrenceDataIndex != -1) {
				ord.newCount = newerInfo.occurrenceData[ord.newOccurrenceDataIndex].length - 1;
			}
			diffMap.put(ord.getKey(),ord);
		}

		// Look for entries which are in the new file, but not the old file...
		for (int i=0;i<newerInfo.occurrenceData.length;i++) {
			// Rows present only in the newer dump get an entry with oldCount 0.
			String newerNormalizedKey = newerInfo.displayableNames[newerInfo.occurrenceData[i][0]];
			ObjectReferenceDifference ord = (ObjectReferenceDifference)diffMap.get(newerNormalizedKey);

			// If not found in the older stuff, then add it to the diffmap...
			if (ord == null) {

				// Set the key...
				ord = new ObjectReferenceDifference();
				ord.setKey(newerNormalizedKey);
				ord.newCount = newerInfo.occurrenceData[i].length - 1;
				ord.newOccurrenceDataIndex = i;

				// Look for the corresponding older entry...(just for completeness)
				ord.oldOccurrenceDataIndex = -1;
				for (int j=0;ord.oldOccurrenceDataIndex == -1 && j<olderInfo.occurrenceData.length;j++) {
					String olderNormalizedKey = olderInfo.displayableNames[olderInfo.occurrenceData[j][0]];
					if (olderNormalizedKey != null && olderNormalizedKey.equals(newerNormalizedKey)) {
						ord.oldOccurrenceDataIndex = j;
					}
				}

				if (ord.oldOccurrenceDataIndex != -1) {
					ord.oldCount = olderInfo.occurrenceData[ord.oldOccurrenceDataIndex].length - 1;
				}
				diffMap.put(ord.getKey(),ord);
			}
		}

		if (verbose) {
			Iterator iterator = diffMap.values().iterator();
			while (iterator.hasNext()) {
				verbose(iterator.next().toString());
			}
		}

		// ------------ Now find something... -----------------
		veryVerbose("Finding specific diffrences");
		Iterator iterator = diffMap.values().iterator();
		while (iterator.hasNext()) {

			ObjectReferenceDifference ord = (ObjectReferenceDifference)iterator.next();
			veryVerbose(new StringBuffer().append("Examining: '").append(ord.key).append("'").toString());

			// Do it...
			boolean doThisOne = false;

			Iterator patIterator = patterns.iterator();
			while (doThisOne == false && patIterator.hasNext()) {
				Pattern pattern = (Pattern)patIterator.next();
				// matches() needs the whole key to match; an empty pattern list examines nothing.
				doThisOne = pattern.matcher(ord.key).matches();
			}

			if (doThisOne) {
				diff(ord);
			}
		}

		// Done...
		veryVerbose("Differencing completes");
	}

	/**
	 * Find a specific difference: print the type's difference line, then each of its occurrences in
	 * the newer dump with its graph and the smallest tree edit distance to the graphs of the type's
	 * occurrences in the older dump, -1 when the older dump has none. Equal graphs are matched once.
	 */
	private void diff(ObjectReferenceDifference ord) {
		System.out.println(ord.toString());

		Map olderGraphs = new HashMap();
		for (int i=1;ord.oldOccurrenceDataIndex != -1 && i<olderInfo.occurrenceData[ord.oldOccurrenceDataIndex].length;i++) {
			String graph = olderInfo.formGraph(olderInfo.occurrenceData[ord.oldOccurrenceDataIndex][i],GRAPH_MAX_NODES,GRAPH_MAX_DEPTH);
			if (olderGraphs.containsKey(graph) == false) {
				olderGraphs.put(graph,new GraphMatch(graph));
			}
		}

		for (int i=1;ord.newOccurrenceDataIndex != -1 && i<newerInfo.occurrenceData[ord.newOccurrenceDataIndex].length;i++) {
			int gid = newerInfo.occurrenceData[ord.newOccurrenceDataIndex][i];
			String graph = newerInfo.formGraph(gid,GRAPH_MAX_NODES,GRAPH_MAX_DEPTH);
			int distance = olderGraphs.containsKey(graph) ? 0 : -1;
			GraphMatch newerGraph = new GraphMatch(graph);
			Iterator iterator = olderGraphs.values().iterator();
			while (distance != 0 && iterator.hasNext()) {
				int candidate = GraphMatch.distance((GraphMatch)iterator.next(),newerGraph);
				if (distance == -1 || candidate < distance) {
					distance = candidate;
				}
			}
			System.out.println(new StringBuffer().append("\tgid:").append(pad(8,String.valueOf(gid)))
				.append("  distance:").append(pad(6,String.valueOf(distance))).append("  ").append(graph).toString());
		}
	}
}
