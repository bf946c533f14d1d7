package org.obraria.dump.impl.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry key of a dumped element: a long value, optionally followed by strings added with add().
 * Two keys are equal when their values and their added strings are equal.
 */
public final class HashKey {

    /**
     * Shared key for elements that carry nothing to tell one from another, such as a primitive type.
     */
    public static final HashKey EMPTY_HASHKEY = new HashKey(0);

    private long value;
    private List parts = new ArrayList(2);

    public HashKey(long value) {
        this.value = value;
    }

    public void add(String part) {
        parts.add(part);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HashKey)) {
            return false;
        }
        HashKey other = (HashKey) obj;
        return value == other.value && parts.equals(other.parts);
    }

    public int hashCode() {
        return (int) (value ^ (value >>> 32)) * 31 + parts.hashCode();
    }

    public String toString() {
        return value + (parts.isEmpty() ? "" : " " + parts);
    }
}
