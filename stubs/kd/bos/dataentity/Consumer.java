// Stand-in for the host platform: takes one value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> extends java.util.function.Consumer<T> {
    @Override
    void accept(T value);
}
