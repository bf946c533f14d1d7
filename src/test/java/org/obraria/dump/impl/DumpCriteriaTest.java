/*
 * Checks how DumpCriteria, built from Properties or from null, decides whether a class or a thread
 * is left out of a dump.
 */
package org.obraria.dump.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class DumpCriteriaTest {

    @Test
    void theLongerMatchingPatternDecidesBetweenIncludeAndExclude() {
        Properties properties = new Properties();
        properties.setProperty("classExclude", "com.*");
        // com.foo.Bar matches both patterns and the longer include wins; com.other.Bar matches
        // only the exclude.
        properties.setProperty("classInclude", "com.foo.*");
        properties.setProperty("excludeSystemClasses", "false");
        // A comma-separated list with a space after the comma; ? stands for one character, so
        // 'Thread 1' matches but the nine-character 'Thread 12' does not.
        properties.setProperty("threadNameExclude", "Thread?1, Worker*");
        DumpCriteria criteria = new DumpCriteria(properties);

        assertFalse(criteria.shouldClassBeExcludedFromDump("com.foo.Bar"));
        assertTrue(criteria.shouldClassBeExcludedFromDump("com.other.Bar"));
        assertFalse(criteria.shouldClassBeExcludedFromDump("java.lang.String"));
        assertTrue(criteria.shouldThreadBeExcludedFromDump("Thread 1"));
        assertTrue(criteria.shouldThreadBeExcludedFromDump("Worker-7"));
        assertFalse(criteria.shouldThreadBeExcludedFromDump("Thread 12"));
    }

    @Test
    void systemClassesAreExcludedUnlessIncluded() {
        // With null properties, system classes are excluded by default; javafoo.Bar shows that the
        // java prefix must be followed by a dot.
        assertTrue(new DumpCriteria(null).shouldClassBeExcludedFromDump("java.lang.String"));
        assertTrue(new DumpCriteria(null).shouldClassBeExcludedFromDump("javax.swing.JList"));
        assertFalse(new DumpCriteria(null).shouldClassBeExcludedFromDump("javafoo.Bar"));

        Properties properties = new Properties();
        // An include pattern overrides the default exclusion of system classes.
        properties.setProperty("classInclude", "java.lang.String");
        assertFalse(new DumpCriteria(properties).shouldClassBeExcludedFromDump("java.lang.String"));
    }
}
