package org.obraria.dump.impl;

/**
 * Provides utility methods for handling ints
 *
 *
 */
public final class IntList {

    /**
     * Capacity grows by this many slots when full, e.g. 10, 35, 60.
     */
    private static final int GROWTH_RATE = 25;
    private int[] values = null;
    /**
     * next is both the entry count and the next free slot; slots from next on hold stale values.
     */
    private int next = -1;

     /**
      * For test purposes only
      */
    public static void main(String[] args)
    {
        IntList theList = new IntList();
        for (int i = 0; i < 10; i++) {
            theList.add(i);
        }
        int[] theArray = theList.toArray();
        for (int i = 0; i < theArray.length; i++) {
            System.out.println("(" + theArray[i] + ")");
        }
    }

    /**
     * Create a new IntList instance.
     * Assumes an initial capacity of 10 entries.
     */
    public IntList()
    {
        this(10);
    }

    /**
     * Create a new IntList instance with the specified initial capacity.
     *
     * @param size Desired initial capacity
     */
    public IntList(int size)
    {
        values = new int[size];
        next = 0;
    }

    /**
     * Insert new arg into list.
     *
     * @param value Value to insert
     */
    public void insert(int value)
    {
        // Prepends by reallocating one slot larger and copying the full capacity, so every call
        // costs the capacity, not the size.
        int[] newValues = new int[values.length + 1];
        newValues[0] = value;
        System.arraycopy(values, 0, newValues, 1, values.length);
        values = newValues;
        next++;
    }

    /**
     * Delete last entry.
     */
    public void trim()
    {
        // Only hides the last value. On an empty list next becomes -1, and the following add
        // throws ArrayIndexOutOfBoundsException.
        next--;
    }

    /**
     * Add new arg to end of list.
     *
     * @param value Value to add to the list
     */
    public void add(int value)
    {
        if (next == values.length) {
            int[] newValues = new int[values.length + GROWTH_RATE];
            System.arraycopy(values, 0, newValues, 0, values.length);
            values = newValues;
        }
        values[next++] = value;
    }

    /**
     * Remove last entry
     */
    public void pop()
    {
        next--;
    }

    /**
     * Add new deferredReference arg to end of list.
     *
     * @param dr DeferredReference to add to the list
     */
    public void add(DeferredReference dr)
    {
        if (dr != null) {
            // Skips null and any gid already present; add(int) itself never checks for duplicates.
            if (!contains(dr.gid)) {
                this.add(dr.gid);
            }
        }
    }

    /**
     * Add new deferredReference array to end of list.
     *
     * @param drs Dererred reference array to be added to list
     */
    public void add(DeferredReference[] drs)
    {
        if (drs != null) {
            for (int i = 0; i < drs.length; i++) {
                this.add(drs[i]);
            }
        }
    }

    /**
     * Returns the intersection of this and another list.
     *
     * @param other List to intersect with
     */
    public IntList intersection(IntList other)
    {
        // Keeps this list's order and duplicates; each check scans the other list.
        IntList crosses = new IntList();
        for (int i = 0; i < next; i++) {
            if (other.contains(values[i])) {
                crosses.add(values[i]);
            }
        }
        return crosses;
    }
    /**
     * Build and return an array representation.
     *
     * @return struffed array
     */
    public int[] toArray()
    {
        // Copies only the first next entries, so the result does not share the backing array.
        int[] toReturn = new int[next];
        for (int i = 0; i < toReturn.length; i++) {
            toReturn[i] = values[i];
        }
        return toReturn;
    }

    /**
     * Determine if list contains candidate.
     *
     * @param candidate Candidate to be found
     * @return boolean <code>true</code> if found 
     */
    public boolean contains(int candidate)
    {
        for (int i = 0; i < next; i++) {
            if (candidate == values[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns current length.
     *
     * @return int Length 
     */
    public int size()
    {
        return this.next;
    }

    /**
     * Return String representation.
     *
     * @return string form
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer(128);
        for (int i = 0; i < next; i++) {
            sb.append(" (" + values[i] + ")");
        }
        return sb.toString();
    }
}
