/*
 * Keeps key/value pairs in insertion order in one ArrayList, allowing repeated keys and offering
 * no lookup by key; addPair and add return the list itself for chaining.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of key/value pairs (keys may repeat).
 */
public class PairList<K, V> implements Iterable<Pair<K, V>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Pair<K, V>> pairs = new ArrayList<>();

    public PairList() {
    }

    public static <K, V> PairList<K, V> newWithParam(K key, V value) {
        PairList<K, V> list = new PairList<>();
        list.addPair(key, value);
        return list;
    }

    public PairList<K, V> addPair(K key, V value) {
        // Each key/value is wrapped in a new Pair through Pair.onePair.
        pairs.add(Pair.onePair(key, value));
        return this;
    }

    public PairList<K, V> add(Pair<K, V> pair) {
        pairs.add(pair);
        return this;
    }

    /** Inserts the pairs at the index, in their order. */
    public void addAll(int index, java.util.Collection<? extends Pair<K, V>> list) {
        // The index follows List.addAll: 0 to size() inclusive, otherwise
        // IndexOutOfBoundsException.
        pairs.addAll(index, list);
    }

    public Pair<K, V> getPair(int index) {
        return pairs.get(index);
    }

    public int size() {
        return pairs.size();
    }

    public boolean isEmpty() {
        return pairs.isEmpty();
    }

    public boolean contains(Object pair) {
        // Matches by Pair.equals, so a new Pair with equal values counts as present.
        return pairs.contains(pair);
    }

    public List<Pair<K, V>> toList() {
        // Returns a copy of the list; changes to it do not reach this one, though the Pair objects
        // are shared.
        return new ArrayList<>(pairs);
    }

    @Override
    public Iterator<Pair<K, V>> iterator() {
        // This is the backing list's iterator, so its remove changes this list.
        return pairs.iterator();
    }

    @Override
    public String toString() {
        return pairs.toString();
    }
}
