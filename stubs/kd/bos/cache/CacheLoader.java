// Stand-in for the host platform: computes a value that a cache lacks.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}
