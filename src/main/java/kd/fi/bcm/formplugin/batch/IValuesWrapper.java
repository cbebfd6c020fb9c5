/*
 * Turns one element into the row values for a batch entry insert.
 */
package kd.fi.bcm.formplugin.batch;

@FunctionalInterface
public interface IValuesWrapper<T> {

    Object[] wrapped(T t);

}
