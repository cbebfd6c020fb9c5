package kd.fi.bcm.business.invest.function;

public interface TripleConsumer<T,U,V> {
}
