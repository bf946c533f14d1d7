/*
 * Decides, for each JDI mirror about to be written to a dump, whether to keep the caller's full
 * record class or substitute a minimal placeholder class. The constructor reads Properties and
 * builds wildcard Pattern lists for thread and class names to include or exclude, plus a list of
 * collection-like type names. getClassToDump dispatches on the mirror's JDI kind. Class-related
 * kinds consult shouldClassBeExcludedFromDump and thread-related kinds consult
 * shouldThreadBeExcludedFromDump, and both weigh the exclude match length against the include
 * match length. When the collection option is on, types found to be collections skip the exclusion
 * check.
 */
package org.obraria.dump.impl;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Mirror;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;

import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.obraria.dump.impl.elements.jdi.DumpedMinimalClassType;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalInterfaceType;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalObjectReference;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalStackFrame;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalStringReference;
import org.obraria.dump.impl.elements.jdi.DumpedMinimalThreadReference;

/*
 * Description : The DumpCriteria class contains methods that can validate whether
 * to include or exclude an object from the dump. Also the class contains methods that
 * can replace an object with an empty object.
 *
 */
public final class DumpCriteria {

	  /**
	   * Each Pattern field is null when its property was absent; the exclusion checks score a null
	   * list as a match length of 0.
	   */
	  private Pattern excludeThreadPatterns;
    private Pattern excludeClassPatterns;
    private Pattern includeThreadPatterns;
    private Pattern includeClassPatterns;
    /**
     * When true, objects whose type implements or extends a name in collectionObjectPatterns are
     * kept in full even if their class would otherwise be excluded.
     */
    private boolean alwaysDumpCollectionObjects = true;
    private boolean shouldDumpLocationObjects = false;
    /**
     * Filled only when alwaysDumpCollectionObjects is set true, so it may stay null; that is why
     * it is consulted only behind that flag.
     */
    private Pattern collectionObjectPatterns;

    /**
     * Appended to the class exclude list unless excludeSystemClasses is set to something other
     * than true; the trailing '*' lets each entry cover a whole package prefix.
     */
    public static final String[] systemExcludeClassPatterns =
        new String[] {
            "java.*", "sun.*", "sunw.*", "com.sun.*", "javax.*", "org.omg.*",
            "com.ibm.jvm.*", "com.ibm.crypto.*", "com.ibm.CosNaming.*", "com.ibm.rmi.*",
            "com.ibm.org.*", "com.ibm.security.*", "com.ibm.math.*" };

    /**
     * Exact type names with no wildcards, so a type counts as a collection only when it, a
     * superclass or one of its interfaces has exactly one of these names.
     */
    public static final String[] systemCollectionObjectPatterns =
        new String[] {
            "java.util.Map",
            "java.util.Collection",
            "java.util.Map$Entry",
            "java.lang.Character",
            "java.lang.Boolean",
            "java.lang.Short",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Double",
            "java.lang.ref.Reference" };

        /**
         * Stand-alone timing harness: each iteration matches one name that hits a system exclude
         * pattern and one that hits none, then the elapsed milliseconds are printed.
         */
        public static final void main(String[] args)
        {
            System.out.println("DumpCriteria test driver.");
            int loopCount = 100000;

            Pattern oldTestPattern = new Pattern();

            oldTestPattern.addPatterns(systemExcludeClassPatterns);



            long then = System.currentTimeMillis();
            for(int i = 0; i < loopCount; i++) {
                oldTestPattern.match("java.lang.String");
                oldTestPattern.match("com.ibm.hwmca.server.some.package.Class");
            }

            System.out.println("(old) Elapsed time = " + (System.currentTimeMillis() - then));



        }

    /**
     * Constructor: Create a new DumpCriteria object
     * @param args Properties to override existing properties
     */
    public DumpCriteria(Properties args)
    {
        // A null argument is replaced by empty Properties so every lookup below falls back to its
        // default.
        Properties properties = args != null ? args : new Properties();
        // Any value other than true, ignoring case, turns the option off; the defaults are on for
        // collections and off for location objects.
        alwaysDumpCollectionObjects(
                properties.getProperty("dumpCollectionObjects",
                "true").equalsIgnoreCase("true"));
        shouldDumpLocationObjects =
            properties.getProperty("dumpLocationObjects",
            "false").equalsIgnoreCase("true");

        // Each include/exclude property is a delimited list; an absent property leaves the
        // matching Pattern null.
        setThreadInclude(
            handlePropertyInput(
                    properties.getProperty("threadNameInclude")));
        setThreadExclude(
            handlePropertyInput(
                    properties.getProperty("threadNameExclude")));
        setClassInclude(
            handlePropertyInput(
                    properties.getProperty("classInclude")));
        setClassExclude(
            handlePropertyInput(
                    properties.getProperty("classExclude")));
        // System patterns go after any user-supplied exclude patterns, so the user's entries are
        // tried first, because Pattern.match stops at the first pattern that matches.
        if (properties.getProperty("excludeSystemClasses",
                    "true").equalsIgnoreCase("true")) {
            if (excludeClassPatterns == null) {
                setClassExclude(systemExcludeClassPatterns);
            } else {
                excludeClassPatterns.addPatterns(systemExcludeClassPatterns);
            }
        }

        // Diagnostic output; a list that was never set prints as null.
        System.out.println("excludeClassPatterns are:\n" + excludeClassPatterns);
        System.out.println("includeClassPatterns are:\n" + includeClassPatterns);

    }

    /**
     *  Convenience method to split a property value into its entries
     *  (separated by spaces, commas, tabs or carriage returns).
     *
     *  @param propEntries the property value, may be null
     *  @return String[] array of property entries, or null if the value is null
     */
    private String[] handlePropertyInput(String propEntries)
    {
        // Stays null for an absent property, so callers can tell it apart from an empty value,
        // which yields a zero-length array that matches nothing.
        String[] parsed = null;

        if (propEntries != null) {
            // Consecutive delimiters produce no empty tokens, so "a, b" gives [a, b]; newline is
            // not a delimiter and stays inside a token.
            StringTokenizer st = new StringTokenizer(propEntries, " ,\t\r", false);
            parsed = new String[st.countTokens()];

            int i = 0;
            while (st.hasMoreTokens()) {
            parsed[i++] = st.nextToken();
            }
        }
        return parsed;
    }

    /**
     * Convenience method which uses the properties to determine if this object
     * should be added to the dump.
     * <p>
     * The specification is that if a class extends a class and/or implements
     * an interface which was of the Collection type, then the object should
     * be dumped because the object may actually contain data.
     *
     * Any exception while inspecting the type is treated as "not a collection".
     *
     * @param jdiObject The suspect object/JDI mirror
     * @return true if the type matches a collection object pattern
     */
    private boolean jdiObjectIsACollectionObject(ClassType jdiObject)
    {
        // JDI calls here can throw; any exception is taken as not a collection, and the object
        // then goes through the normal exclusion check.
        try {
            InterfaceType it;
            // allInterfaces includes inherited interfaces, so a class whose superclass implements
            // java.util.Map is caught here.
            for (Iterator iter = jdiObject.allInterfaces().iterator(); iter.hasNext();) {
                it = (InterfaceType)iter.next();
                if (collectionObjectPatterns.match(it.name()) > 0) {
                    return true;
                }
            }
            // Then walk the class itself and each superclass up to the root, where superclass()
            // returns null and ends the loop.
            ClassType theCT = jdiObject;
            while (theCT != null) {
                if (collectionObjectPatterns.match(theCT.name()) > 0) {
                    return true;
                }
                theCT = theCT.superclass();
            }
        }
        catch (Exception e) {
            ;
        }
        return false;
    }

    /**
     * Replaces, rather than extends, any previous include list; null clears it.
     */
    public void setThreadInclude(String[] threadNames)
    {
        if (threadNames == null) {
            includeThreadPatterns = null;
        } else {
            includeThreadPatterns = new Pattern();
            includeThreadPatterns.addPatterns(threadNames);
        }
    }

    public void setThreadExclude(String[] threadNames)
    {
        if (threadNames == null) {
            excludeThreadPatterns = null;
        } else {
            excludeThreadPatterns = new Pattern();
            excludeThreadPatterns.addPatterns(threadNames);
        }
    }

    public void setClassInclude(String[] classNames)
    {
        if (classNames == null) {
            includeClassPatterns = null;
        } else {
            includeClassPatterns = new Pattern();
            includeClassPatterns.addPatterns(classNames);
        }
    }

    /**
     * Replaces the exclude list outright, which is why the constructor calls it before appending
     * the system patterns.
     */
    public void setClassExclude(String[] classNames)
    {
        if (classNames == null) {
            excludeClassPatterns = null;
        } else {
            excludeClassPatterns = new Pattern();
            excludeClassPatterns.addPatterns(classNames);
        }
    }

    /**
     * Turning the option on builds the collection patterns once; turning it off leaves an existing
     * list in place but stops it being consulted.
     */
    public void alwaysDumpCollectionObjects(boolean value)
    {
        alwaysDumpCollectionObjects = value;
        if (alwaysDumpCollectionObjects && collectionObjectPatterns == null) {
            collectionObjectPatterns = new Pattern();
            collectionObjectPatterns.addPatterns(systemCollectionObjectPatterns);
        }
    }

    /**
     * Compares the length of the first matching exclude pattern with that of the first matching
     * include pattern; the longer one wins, and a tie keeps the class. Example: excluding java.*
     * (length 6) and including java.util.* (length 11), java.util.HashMap scores 6 against 11 and
     * is kept, while java.lang.Thread scores 6 against 0 and is excluded.
     */
    boolean shouldClassBeExcludedFromDump(String candidate)
    {
        try {
            int exclude = excludeClassPatterns == null ? 0 : excludeClassPatterns.match(candidate);
            int include = includeClassPatterns == null ? 0 : includeClassPatterns.match(candidate);
            return exclude > include;
        }
        catch (Exception e) {
            // Any failure during matching keeps the class in the dump.
            return false;
        }
    }

    /**
     * Convenience method to return whether use of location objects has been
     * indicated in the properties.
     * @return boolean
     */
    boolean shouldIncludeLocationObjects()
    {
        return shouldDumpLocationObjects;
    }

    /**
     * Returns defaultClass to dump the mirror in full, or a minimal record class when its class or
     * thread name is excluded. The order of tests matters: string, thread, array, class loader,
     * class object and thread group references are all ObjectReferences, so they must be tested
     * before the generic ObjectReference branch.
     */
    Class getClassToDump(Class defaultClass, Mirror jdiObject)
    {
        // objects of a Type String will require special handling
        if (jdiObject instanceof StringReference) {
            return getClassToDump(defaultClass, (StringReference)jdiObject);
        } else if (jdiObject instanceof ClassType) {
            return getClassToDump(defaultClass, (ClassType)jdiObject);
        } else if (jdiObject instanceof ThreadReference) {
            return getClassToDump(defaultClass, (ThreadReference)jdiObject);
        } else if (jdiObject instanceof ArrayReference) {
            // Arrays, class loaders, class objects and thread groups are never reduced.
            return defaultClass;
        } else if (jdiObject instanceof ClassLoaderReference) {
            return defaultClass;
        } else if (jdiObject instanceof ClassObjectReference) {
            return defaultClass;
        } else if (jdiObject instanceof ThreadGroupReference) {
            return defaultClass;
        } else if (jdiObject instanceof ObjectReference) {//last ObjectReference
            return getClassToDump(defaultClass, (ObjectReference)jdiObject);
        } else if (jdiObject instanceof StackFrame) {
            return getClassToDump(defaultClass, (StackFrame)jdiObject);
        } else if (jdiObject instanceof InterfaceType) {
            return getClassToDump(defaultClass, (InterfaceType)jdiObject);
        }
        // All other objects are handled here (native jdi objects though) ...
        return defaultClass;
    }

    // *************************************************************************
    // * CODE ROOT FOR: getClassToDump(Class defaultClass, StringReference reference)
    // *
    // ******************************************************************

    private Class getClassToDump(Class defaultClass, StringReference reference)
    {
        // Strings are judged by the class name java.lang.String; under the default system
        // patterns, java.* excludes it unless a longer include pattern, such as java.lang.String
        // itself, also matches.
        if (shouldClassBeExcludedFromDump("java.lang.String")) {
            return DumpedMinimalStringReference.class;
        } else {
            return defaultClass;
        }
    }

    // *************************************************************************
    // * CODE ROOT FOR: getClassToDump(Class defaultClass, ClassType ct)
    // *
    // ******************************************************************

    private Class getClassToDump(Class defaultClass, ClassType ct)
    {
        // The collection check comes first, so a type like java.util.HashMap stays full even
        // though the system pattern java.* would exclude it.
        if (alwaysDumpCollectionObjects && jdiObjectIsACollectionObject(ct)) {
            return defaultClass;
        }
        if (shouldClassBeExcludedFromDump(ct.name())) {
            return DumpedMinimalClassType.class;
        } else {
            return defaultClass;
        }
    }

    // *************************************************************************
    // * CODE ROOT FOR: getClassToDump(Class defaultClass, ObjectReference or)
    // *
    // ******************************************************************

    private Class getClassToDump(Class defaultClass, ObjectReference or)
    {
        // Only ClassType referents get the collection test; other reference types, such as array
        // types, go straight to the name check.
        if (alwaysDumpCollectionObjects
                && (or.referenceType()instanceof ClassType)
                &&
                    jdiObjectIsACollectionObject((ClassType) (or.referenceType()))) {
            return defaultClass;
        }
        if (shouldClassBeExcludedFromDump(or.referenceType().name())) {
            return DumpedMinimalObjectReference.class;
        } else {
            return defaultClass;
        }
    }

    // *************************************************************************
    // * CODE ROOT FOR:
    // * Class getClassToDump(Class defaultClass, ThreadReference tr)
    // *
    // ******************************************************************

    private Class getClassToDump(Class defaultClass, ThreadReference tr)
    {
        // If the thread name cannot be read, the exception is swallowed and the thread is dumped
        // in full.
        try {
            if (shouldThreadBeExcludedFromDump(tr.name())) {
                return DumpedMinimalThreadReference.class;
            }
        }
        catch (Exception e) {
        }
        return defaultClass;
    }

    // *************************************************************************
    // * CODE ROOT FOR: getClassToDump(Class defaultClass, StackFrame sf)
    // *
    // ******************************************************************

    private Class getClassToDump(Class defaultClass, StackFrame sf)
    {
        try {
            // A frame is judged by the name of the thread that owns it, so excluding a thread also
            // reduces each of its frames; failures keep the full frame.
            if (shouldThreadBeExcludedFromDump(sf.thread().name())) {
                return DumpedMinimalStackFrame.class;
            }
        }
        catch (Exception e) {
        }
        return defaultClass;
    }

    // *************************************************************************
    // * CODE ROOT FOR: getClassToDump(Class defaultClass, InterfaceType it)
    // *
    // ******************************************************************

    private Class getClassToDump(Class defaultClass, InterfaceType it)
    {
        if (shouldClassBeExcludedFromDump(it.name())) {
            return DumpedMinimalInterfaceType.class;
        } else {
            return defaultClass;
        }
    }

    /**
     * Same length rule as shouldClassBeExcludedFromDump, applied to thread names; with no thread
     * patterns configured both scores are 0 and no thread is excluded.
     */
    boolean shouldThreadBeExcludedFromDump(String candidate)
    {
        try {
            int exclude = excludeThreadPatterns == null
                ? 0 : excludeThreadPatterns.match(candidate);
            int include = includeThreadPatterns == null
                ? 0 : includeThreadPatterns.match(candidate);
            return exclude > include;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     *   Inner class: a list of wildcard patterns ('*' and '?') to match names against.
     *
     */
    static final class Pattern {

        /**
         * Sentinel kept distinct from 0, because a successful recursive match of an empty pattern
         * remainder returns 0.
         */
        private static final int NO_MATCH = -1;
        private String[] patterns = null;

        Pattern()
        {
        }

        Pattern(String[] patterns)
        {
            this.patterns = patterns;
        }

        /**
         * Stores the caller's array itself rather than a copy; addPatterns on an empty list
         * therefore shares the passed array until a later append builds a new one.
         */
        void setPatterns(String[] patterns)
        {
            this.patterns = patterns;
        }

        public String[] getPatterns()
        {
            return patterns;
        }

        void addPatterns(String[] newPatterns)
        {
            if (patterns != null) {
                // Existing patterns go first and new ones after, preserving the order that
                // first-match lookup depends on.
                String[] newGuys = new String[patterns.length + newPatterns.length];
                int k = 0;
                for (int i = 0; i < patterns.length; i++) {
                    newGuys[k++] = patterns[i];
                }
                for (int i = 0; i < newPatterns.length; i++) {
                    newGuys[k++] = newPatterns[i];
                }
                this.setPatterns(newGuys);
            }
            else {
                this.setPatterns(newPatterns);
            }
        }

         /**
          * This method is used to process and return values for pattern matching.
          *
          * This method will accept any literal value and any wildcard that is defined on the class
          * include or exclude pattern matching properties.  (classExclude, classInclude).
          *
          * @param candidate The class name.
          * @return  int The return value of the method is used to include or exclude
          *              the candidate when creating a dump file.
          */
        int match(String candidate)
        {
            // Returns the match length of the first pattern, in list order, that matches the whole
            // candidate, or 0 if none does; it is not the longest match across all patterns.
            int candidateLength = candidate.length();
            int matchedLength = NO_MATCH;
            int i = 0;
            while (i < patterns.length && matchedLength == NO_MATCH) {
                matchedLength = match(patterns[i], 0, patterns[i].length(), candidate, 0, candidateLength);
                i++;
            }

            // NO_MATCH becomes 0, the same score that a missing list gets.
            return matchedLength == NO_MATCH ? 0 : matchedLength;
        }

        /**
         * Recursive wildcard matcher over the pattern from patternIndex and the candidate from
         * candidateIndex. The result counts every pattern character consumed, so a match scores
         * the pattern's remaining length. Example: java.* against java.lang.String counts five
         * literals and the star, and the recursive call at the end returns 0, giving 6.
         */
        private int match(String pattern, int patternIndex, int patternLength,
            String candidate, int candidateIndex, int candidateLength)
        {
            int matchedLength  = 0;

            char c;

            while (patternIndex < patternLength) {
                c = pattern.charAt(patternIndex);
                matchedLength++;

                switch (c) {
                case '?' :
                    // '?' consumes exactly one candidate character and fails if none is left.
                    if (candidateIndex++ == candidateLength) {
                        return NO_MATCH;
                    }
                    break;
                case '*' :
                    patternIndex++;

                    // A star at the very end, with the candidate also used up, matches at once.
                    if (candidateIndex == candidateLength && patternIndex == patternLength) {
                        return matchedLength;
                    }

                    // Lets the star absorb zero, one, two or more characters, taking the first
                    // split for which the rest of the pattern matches; the inclusive bound lets
                    // the star swallow the whole remainder.
                    for (; candidateIndex <= candidateLength; candidateIndex++) {
                        int rMatch = match(pattern, patternIndex, patternLength,
                                candidate, candidateIndex, candidateLength);
                        if (rMatch != NO_MATCH) {
                            return matchedLength + rMatch;
                        }
                    }
                    return NO_MATCH;

                default :
                    // A literal must equal the next candidate character; the index advances as
                    // part of the comparison.
                    if (candidateIndex == candidateLength || c != candidate.charAt(candidateIndex++)) {
                        return NO_MATCH;
                    }
                }
                patternIndex++;
            }
            // The pattern is exhausted, so it matches only if the candidate is used up too;
            // java.util therefore does not match java.util.Map.
            return candidateIndex == candidateLength ? matchedLength : NO_MATCH;
        }


        /**
         * Comma-joined list with a trailing comma, used by the constructor's diagnostic output.
         */
        public String toString()
        {
            StringBuffer buf = new StringBuffer(256);
            for (int i = 0; i < patterns.length; i++) {
                buf.append(patterns[i] + ",");
            }
            return buf.toString();
        }
    }
}
