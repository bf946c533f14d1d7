/*
 * Turns strings and primitive values into numeric keys: strings use identity hashes of interned
 * copies, primitives their value or bit pattern.
 */
package org.obraria.dump.impl;

import java.util.ArrayList;

public final class HashRegistry {
    // Keeps interned strings reachable so their identity hashes stay stable
    private static ArrayList internedStrings = new ArrayList(5000);
    
    /**
     * Every call appends to the list, duplicates included, so equal strings map to one value while
     * held.
     */
    public static int hash(String string)
    {
        string = string.intern();
        internedStrings.add(string);
        return System.identityHashCode(string);
    }
    
    public static long hash(boolean value)
    {
        return (value ? 1 : 0);
    }
    
    public static long hash(char value)
    {
        return (value & 0xFFFF);
    }
    
    public static long hash(double value)
    {
        return Double.doubleToLongBits(value);
    }
    
    public static long hash(float value)
    {
        // The float's int bits are sign-extended into the long.
        return Float.floatToIntBits(value);
    }
    
    public static long hash(int value)
    {
        return value;
    }
    
    public static long hash(long value)
    {
        return value;
    }
    
    public static long hash(short value)
    {
    	return value;
    }
}
