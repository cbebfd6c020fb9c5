/*
 * Null-safe collection checks, and the intersection of two id sets.
 */
package kd.fi.bcm.common.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Null-safe collection helpers.
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /** The ids in both sets (empty when either is null). */
    public static Set<Long> intersectionLong(Set<Long> a, Set<Long> b) {
        // A new set is returned each time, so neither input is changed.
        Set<Long> result = new HashSet<>();
        // A null set counts as empty, so the intersection is empty.
        if (a == null || b == null) {
            return result;
        }
        // Walks a and keeps each id that b also holds.
        for (Long x : a) {
            if (b.contains(x)) {
                result.add(x);
            }
        }
        return result;
    }
}
