// Stand-in for the host platform: takes one value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T value);
}
