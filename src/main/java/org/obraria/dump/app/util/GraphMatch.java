/*
 * Builds ordered, labelled trees from a parenthesised string and computes the edit distance
 * between two of them, where deleting, inserting or relabelling a node costs 1. The constructor
 * parses the string into Node objects, then numbers them in post-order, recording each node's
 * leftmost leaf number and keyroot flag and filling nodeList by number. distance runs dynamic
 * programming over forest and subtree pairs using those arrays, keeping partial results in two
 * static sparse tables that every call shares and clears first.
 */
package org.obraria.dump.app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility to calculate Tree Edit Distance using
 * Zhang and Shasha algorithm.
 */
public class GraphMatch {

    /**
     * Quick and dirty SparseArray 
     */
    static class SparseArray {
        int                defaultValue;
        /**
         * Maps a packed long key to an Integer; absent keys read as defaultValue, which is 0 for
         * both tables here, so unset distances count as 0.
         */
        Map                index = new HashMap ();

        SparseArray (int defaultValue) {
            this.defaultValue = defaultValue;
        }
        
        SparseArray () {
            this (0);
        }
        
        void clear () {
            index.clear();
        }
        
        int get (short i, short j, short k, short l) {
            // Packs the four 16-bit indices into one long, i in the top quarter and l in the
            // bottom, e.g. (1,2,0,0) becomes 0x0001000200000000; two-index entries use the same
            // space with k and l set to 0.
            Integer value = (Integer) index.get (new Long (((long) i << 48) | ((long) j << 32) | ((long) k << 16) | (long) l));
            if (value == null) {
                return (defaultValue);
            } else {
                return (value.intValue());
            }
        }
        
        int get (short i, short j) {
            return (get (i, j, (short) 0, (short) 0));
        }
        
        void set (short i, short j, short k, short l, int value) {
            index.put (new Long (((long) i << 48) | ((long) j << 32) | ((long) k << 16) | (long) l), new Integer (value));
        }

        void set (short i, short j, int value) {
            set (i, j, (short) 0, (short) 0, value);
        }
    }

    /**
     * Indentation source for printGraph; a depth greater than its length makes substring throw.
     */
    private static final String    BLANKS = "                                      ";

    /**
     * nodeList has MAX_NODES+1 slots because post-order numbers start at 1; a larger tree
     * overflows the array during order.
     */
    private final static int       MAX_NODES = 2000;

    /**
     * Forest distances for use with compute distance
     * operation using dynamic programming
     */
    private static SparseArray forestDist = new SparseArray ();

    /**
     * Tree distances for use with compute distance
     * operation using dynamic programming
     */
    private static SparseArray dist = new SparseArray ();

    /**
     * number is the post-order position, leftmost the number of the first leaf in the subtree, and
     * keyroot marks the root and each node with a left sibling.
     */
    static class Node {
        String            name;
        int               number;
        int               leftmost;
        boolean           keyroot = false;
        List              children = new ArrayList ();
        Node              parent = null;
    }

    Node [] nodeList = new Node [MAX_NODES+1];
    Node   root = null;
    int    order = 1;   // order in the post-order traversal

    public static void main (String args []) {
        try {
           String G1 = "(apple(1(2(3(4(5)))))(6(7(8(9(10)))))(paul)(berry(joe))(mike)(cherry(larry))(dog(doggie(spot)(carolyn)(pheobe(tiger(spot(spot(leada(jade)(kelly)(cindy)(kendra))))))(rusty(sam)))))";
           String G2 = "(apple(berry(leda(joe(karen))))(cherry(jim(betty(marty(theresa(mike(melissa(scott(christine))))))))(jack(arial)))(dog(bill)(timmy)(ryan(ryan(ryan)))(doggie(spot(sam(malaine)(munch)))(pheobe(mary(berry(quite(does)(your)(contrary(How)))))(jill(zoe)))(rusty(sam)))))";
           GraphMatch gm1 = new GraphMatch (G1);
           GraphMatch gm2 = new GraphMatch (G2);

           // The first result is discarded; only the second call is timed.
           distance (gm1, gm2);
           long now = System.currentTimeMillis();
           System.out.println ("\nDistance: " + distance (gm1, gm2));
           System.out.println ("Time: " + (System.currentTimeMillis() - now));
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public static int distance (GraphMatch graphOne, GraphMatch graphTwo) {
        // Both tables are static, so they are emptied to drop values left from the previous pair
        // of trees.
        forestDist.clear ();
        dist.clear ();
        int treeSizeOne = graphOne.treeSize();
        int treeSizeTwo = graphTwo.treeSize();

        // Keyroots of both trees are visited in increasing post-order, so when a pair (i, j) that
        // is not a whole-forest pair is needed below, its dist entry has already been filled by an
        // earlier keyroot pair.
        for (int x=1; x <= treeSizeOne; x++) {
            int lx = graphOne.nodeList [x].leftmost;
            if (graphOne.nodeList [x].keyroot) {
                for (int y=1; y <= treeSizeTwo; y++) {
                    if (graphTwo.nodeList [y].keyroot) {
                        int ly = graphTwo.nodeList [y].leftmost;

                        // The empty-versus-empty forest costs 0; access maps every empty range to
                        // this key.
                        forestDist.set ((short) 0, (short) 0, (short) 0, (short) 0, 0);

                        // Turning forest lx..i into nothing costs one deletion per node, e.g.
                        // three nodes cost 3.
                        for (int i=lx; i <= x; i++) {
                            forestDist.set ((short) lx, (short) i, (short) 0, (short) 0, access (lx, i-1, 0, 0) + gamma (graphOne.nodeList [i].name, null));
                        }
                        // Building forest ly..j from nothing costs one insertion per node.
                        for (int j=ly; j <= y; j++) {
                            forestDist.set ((short) 0, (short) 0, (short) ly, (short) j, access (0, 0, ly, j-1) + gamma (null, graphTwo.nodeList [j].name));
                        }
                        for (int i=lx; i <= x; i++) {
                            for (int j=ly; j <= y; j++) {
                                // part is the cheaper of deleting node i or inserting node j.
                                int part = Math.min (access (lx, i-1, ly, j) + gamma (graphOne.nodeList [i].name, null),
                                                     access (lx, i, ly, j-1) + gamma (null, graphTwo.nodeList [j].name));
                                // When both i and j start at the current leftmost leaves, the
                                // forests are whole subtrees, so matching i with j costs one
                                // relabel (0 for equal names) and the result is also stored as
                                // their tree distance.
                                if (graphOne.nodeList [i].leftmost == lx && graphTwo.nodeList [j].leftmost == ly) {
                                    forestDist.set ((short) lx, (short) i, (short) ly, (short) j,
                                            Math.min (part, access (lx, i-1, ly, j-1) + gamma (graphOne.nodeList [i].name, graphTwo.nodeList [j].name)));
                                    dist.set ((short) i, (short) j, forestDist.get ((short) lx, (short) i, (short) ly, (short) j));
                                } else {
                                    // Otherwise the subtrees of i and j are matched as units: the
                                    // forests to their left plus their earlier tree distance.
                                    forestDist.set ((short) lx, (short) i, (short) ly, (short) j,
                                            Math.min (part, access (lx, graphOne.nodeList [i].leftmost - 1, ly, graphTwo.nodeList [j].leftmost - 1) + dist.get ((short) i, (short) j)));
                                }
                            }
                        }
                    }
                }
            }
        }

        // The roots carry the highest post-order numbers, equal to the tree sizes, so this reads
        // the whole-tree distance; two single-node trees with different names give 1.
        return (dist.get ((short) treeSizeOne, (short) treeSizeTwo));
    }

    /**
     * Cost 0 when both names are null or equal, else 1; a null argument stands for deletion or
     * insertion, which therefore costs 1.
     */
    private static int gamma (String one,String two) {
        if (one == null && two == null) {
            return (0);
        } else if (one != null && one.equals (two)) {
            return (0);
        } else if (two != null && two.equals (one)) {
            return (0);
        } else {
            return (1);
        }
    }

    private static int access (int l, int m, int n, int o) {
        // An empty range (start past end) is normalised to (0, 0), so every empty forest reads the
        // same zero entry, e.g. access(3, 2, 0, 0) reads key (0,0,0,0).
        if (l > m) {
            l = m = 0;
        }
        if (n > o) {
            n = o = 0;
        }

        return (forestDist.get ((short) l, (short) m, (short) n, (short) o));
    }

    public GraphMatch (String xml) {
        parse (xml);
        // order must follow parse and run once per instance, since it keeps numbering from the
        // order field.
        order (root, true);
    }

    public void printGraph () {
        printGraph (root, 0);
    }

    private void printGraph (Node node, int depth) {
        System.out.println (BLANKS.substring (0, depth) + "[" + node.name + "]" + " [n=" + node.number + ", lm=" + node.leftmost + ", kr=" + node.keyroot + "]");
        Iterator iterator = node.children.iterator ();
        while (iterator.hasNext()) {
            printGraph ((Node) iterator.next (), depth + 1);
        }
    }

    public int treeSize () {
        return (treeSize (root));
    }

    private int treeSize (Node node) {
        int size = 0;
        if (node != null) {
            Iterator iterator = node.children.iterator ();
            while (iterator.hasNext()) {
                size += treeSize ((Node) iterator.next ());
            }
        }
        return (size + 1);
    }

    private void parse (String graph) {
        root = new Node ();
        parse (graph, 0, root, null);
    }

    /**
     * Expects nextChar at a '(' and returns the index just past the matching ')'. The name runs to
     * the first '(' or ')' after it; then each '(' starts a child parsed recursively until a ')'
     * closes this node. For "(a(b))" the name is a, child b is parsed from index 2 and returns 5,
     * and this call returns 6.
     */
    private int parse (String graph, int nextChar, Node newNode, Node parent) {
        Node child;
        int closer;
        int tokenend;

        nextChar++;
        // With no later '(' only ')' can end the name; input lacking that ')' makes substring
        // throw.
        if ((tokenend = graph.indexOf ("(", nextChar)) != -1) {
            if ((closer = graph.indexOf (")", nextChar)) != -1 && closer < tokenend) {
                tokenend = closer;
            }
        } else {
            tokenend = graph.indexOf (")", nextChar);
        }

        newNode.name = graph.substring (nextChar, tokenend);
        newNode.parent = parent;
        nextChar = tokenend;

        while (!")".equals (graph.substring (nextChar, nextChar + 1))) {
            child = new Node ();
            newNode.children.add (child);
            nextChar = parse (graph, nextChar, child, newNode);
        }

        nextChar++;
        return (nextChar);
    }

    /**
     * leftmost is taken before the children are visited, so it equals the number the first leaf
     * will receive; only the first child gets false. In (a(b)(c)) b is 1, c is 2, a is 3; leftmost
     * is 1 for a and b, 2 for c; a and c are keyroots.
     */
    private void order (Node node, boolean keyroot) {
        if (node != null) {
            node.leftmost = order;
            node.keyroot = keyroot;
            Iterator iterator = node.children.iterator ();
            boolean isKeyRoot = false;
            while (iterator.hasNext()) {
                order ((Node) iterator.next (), isKeyRoot);
                isKeyRoot = true;
            }

            node.number = order;
            nodeList [order] = node;
            order++;
        }
    }
}
