/*
 * Builds small mutable maps inline from alternating key and value arguments, with one overload for
 * each pair count from one to ten and a fixed three-entry cell map. Every method creates a fresh
 * LinkedHashMap, puts the pairs left to right and returns it, so nothing is shared between calls.
 * A repeated key leaves one entry at its first position, holding the value of its last pair.
 */
package kd.fi.bcm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps written inline: {@code ofMap(k1, v1, k2, v2, ...)} keeps the order of the keys given.
 */
public class MapInitHelper {

    /**
     * Only static factories are offered, so no instances are made.
     */
    private MapInitHelper() {
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1) {
        // Capacity is twice the pair count, and HashMap rounds it up to a power of two with a 0.75
        // load factor, so the resize threshold is never below the pair count and no put rehashes;
        // for example, 20 for ten pairs gives a table of 32 and a threshold of 24.
        Map<K, V> map = new LinkedHashMap<>(2);
        map.put(k1, v1);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new LinkedHashMap<>(4);
        map.put(k1, v1);
        // If k2 equals k1, this replaces v1 instead of adding an entry, so the map has one entry
        // holding v2.
        map.put(k2, v2);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = new LinkedHashMap<>(6);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        Map<K, V> map = new LinkedHashMap<>(8);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        Map<K, V> map = new LinkedHashMap<>(10);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6) {
        Map<K, V> map = new LinkedHashMap<>(12);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7) {
        Map<K, V> map = new LinkedHashMap<>(14);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        map.put(k7, v7);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7, K k8, V v8) {
        Map<K, V> map = new LinkedHashMap<>(16);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        map.put(k7, v7);
        map.put(k8, v8);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7, K k8, V v8, K k9, V v9) {
        Map<K, V> map = new LinkedHashMap<>(18);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        map.put(k7, v7);
        map.put(k8, v8);
        map.put(k9, v9);
        return map;
    }

    public static <K, V> Map<K, V> ofMap(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6, K k7, V v7, K k8, V v8, K k9, V v9, K k10, V v10) {
        Map<K, V> map = new LinkedHashMap<>(20);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        map.put(k7, v7);
        map.put(k8, v8);
        map.put(k9, v9);
        map.put(k10, v10);
        return map;
    }

    /** One cell value for the spread: row "r", column "c", value "v". */
    public static LinkedHashMap<String, Object> ofCvMap(int row, int col, Object value) {
        // Capacity 4 gives a threshold of 3, exactly enough for the three entries; row and col are
        // boxed to Integer, and the iteration order is r, c, v.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(4);
        map.put("r", row);
        map.put("c", col);
        // The value may be null; LinkedHashMap keeps a null value as an ordinary entry under "v".
        map.put("v", value);
        return map;
    }
}
