/*
 * Checks GraphMatch.distance on small trees written in nested brackets, counting renamed, inserted
 * and deleted nodes.
 */
package org.obraria.dump.app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GraphMatchTest {

    private static int distance(String one, String two) {
        return GraphMatch.distance(new GraphMatch(one), new GraphMatch(two));
    }

    @Test
    void distanceCountsTheNodesRenamedInsertedAndDeleted() {
        assertEquals(0, distance("(a(b)(c))", "(a(b)(c))"));
        assertEquals(1, distance("(a(b)(c))", "(a(b)(x))"));
        assertEquals(1, distance("(a(b))", "(a(b)(c))"));
        // Deleting b and its child c leaves (a(d)), two edits; below, renaming a to b and
        // inserting c also costs two.
        assertEquals(2, distance("(a(b(c))(d))", "(a(d))"));
        assertEquals(2, distance("(a)", "(b(c))"));
    }
}
